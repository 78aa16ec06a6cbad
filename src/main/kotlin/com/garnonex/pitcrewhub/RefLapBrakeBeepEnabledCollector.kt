/*
 * Maps each Preferences snapshot to the REF_LAP_BRAKE_BEEP_ENABLED_KEY flag for a downstream
 * Boolean collector, emitting once per snapshot even when the value is unchanged.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class RefLapBrakeBeepEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enabled = value[SettingsManager.REF_LAP_BRAKE_BEEP_ENABLED_KEY] ?: true // Default to enabled
        downstream.emit(enabled)
    }
}
