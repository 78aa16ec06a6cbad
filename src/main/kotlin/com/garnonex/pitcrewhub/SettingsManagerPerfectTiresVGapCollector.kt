/*
 * Reads the vertical gap float from each Preferences snapshot and forwards it downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerPerfectTiresVGapCollector(private val thisUnsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, the value defaults to 1.0f.
        val v = value[SettingsManager.PERFECT_TIRES_V_GAP_KEY] ?: 1.0f
        thisUnsafeFlow.emit(v)
    }
}
