/*
 * Maps each Preferences snapshot to a TelemetryFrequency by its stored enum name and forwards it
 * downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerTelemetryFrequencyCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val preferences = value as Preferences
        val freqStr = preferences[SettingsManager.TELEMETRY_FREQUENCY_KEY]
        val frequency = if (freqStr != null) {
            try {
                // valueOf needs the exact constant name, so an unknown string throws and falls
                // back to HZ30, the same as a missing key.
                TelemetryFrequency.valueOf(freqStr)
            } catch (e: Exception) {
                TelemetryFrequency.HZ30
            }
        } else {
            TelemetryFrequency.HZ30
        }
        unsafeFlow.emit(frequency)
    }
}
