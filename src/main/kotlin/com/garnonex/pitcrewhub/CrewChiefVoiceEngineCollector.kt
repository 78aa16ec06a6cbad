/*
 * Maps each preferences snapshot to its voice engine value and forwards it downstream,
 * substituting "SYSTEM" when the key is unset.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CrewChiefVoiceEngineCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsManager.CREW_CHIEF_VOICE_ENGINE_KEY] ?: "SYSTEM")
    }
}
