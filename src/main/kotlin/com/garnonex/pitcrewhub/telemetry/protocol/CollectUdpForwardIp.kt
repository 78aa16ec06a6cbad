/*
 * Keeps a shared string reference set to the latest forwarding IP emitted by settings.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager
import kotlin.jvm.internal.Ref

internal suspend fun GT7TelemetryService.collectUdpForwardIp(
    udpForwardIp: Ref.ObjectRef<String>,
) {
    SettingsManager.udpForwardIpFlow.collect { udpForwardIp.element = it }
}
