/*
 * Reads the font scale float from each Preferences snapshot and forwards it to the wrapped
 * collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerPerfectTiresFontScaleCollector(private val thisUnsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, the value falls back to 1.0f.
        val v = value[SettingsManager.PERFECT_TIRES_FONT_SCALE_KEY] ?: 1.0f
        thisUnsafeFlow.emit(v)
    }
}
