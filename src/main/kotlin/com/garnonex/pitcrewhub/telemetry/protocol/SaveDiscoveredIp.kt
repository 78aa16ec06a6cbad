/*
 * Stores a sender IP address in settings as the last discovered one.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun GT7TelemetryService.saveDiscoveredIp(senderIp: String) {
    SettingsManager.saveLastDiscoveredIp(senderIp)
}
