/*
 * Forwards the float stored under REF_LAP_BEEP_OFFSET_FLOAT_KEY in each Preferences snapshot to
 * the downstream collector, emitting 0f when the key is unset.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class RefLapBeepOffsetCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val offset = value[SettingsManager.REF_LAP_BEEP_OFFSET_FLOAT_KEY]
            ?: 0f // Default to no offset
        downstream.emit(offset)
    }
}
