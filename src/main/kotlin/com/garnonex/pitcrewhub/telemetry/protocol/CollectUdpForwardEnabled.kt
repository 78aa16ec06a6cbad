/*
 * Copies each UDP-forwarding on/off value from settings into a shared boolean reference, and
 * suspends for as long as it collects.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager
import kotlin.jvm.internal.Ref

internal suspend fun GT7TelemetryService.collectUdpForwardEnabled(
    udpForwardEnabled: Ref.BooleanRef,
) {
    SettingsManager.udpForwardEnabledFlow.collect { udpForwardEnabled.element = it }
}
