/*
 * Maps each preferences snapshot to the tire-overheating voice flag and hands it straight to the
 * wrapped collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TireOverheatingVoiceEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless explicitly turned off
        val enabled = value[SettingsManager.TIRE_OVERHEATING_VOICE_ENABLED_KEY] ?: true
        // Exactly one Boolean is emitted per snapshot received.
        downstream.emit(enabled)
    }
}
