/*
 * Copies each telemetry frequency emitted by the settings flow into a shared reference. It
 * suspends while collecting, so it needs its own coroutine.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.TelemetryFrequency
import kotlin.jvm.internal.Ref

internal suspend fun GT7TelemetryService.collectCurrentFrequency(
    currentFrequency: Ref.ObjectRef<TelemetryFrequency>,
) {
    SettingsManager.telemetryFrequencyFlow.collect { currentFrequency.element = it }
}
