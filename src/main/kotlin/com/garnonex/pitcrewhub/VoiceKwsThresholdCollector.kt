/*
 * Maps each preferences snapshot to the keyword-spotting threshold and emits it downstream, one
 * value per snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceKwsThresholdCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no stored value the collector emits 8000.0f, and a stored value passes through
        // unchanged.
        downstream.emit(value[SettingsManager.VOICE_KWS_THRESHOLD_KEY] ?: 8000.0f)
    }
}
