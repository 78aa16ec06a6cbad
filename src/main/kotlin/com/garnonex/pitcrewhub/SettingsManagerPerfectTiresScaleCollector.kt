/*
 * Reads the scale float from each Preferences snapshot and forwards it downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerPerfectTiresScaleCollector(private val thisUnsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, the value defaults to 0.85f, not 1.0f.
        val v = value[SettingsManager.PERFECT_TIRES_SCALE_KEY] ?: 0.85f
        thisUnsafeFlow.emit(v)
    }
}
