/*
 * Keeps a shared integer reference set to the latest forwarding port emitted by settings.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager
import kotlin.jvm.internal.Ref

internal suspend fun GT7TelemetryService.collectUdpForwardPort(
    udpForwardPort: Ref.IntRef,
) {
    SettingsManager.udpForwardPortFlow.collect { udpForwardPort.element = it }
}
