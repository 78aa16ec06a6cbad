/*
 * Maps each preferences snapshot to its voice pack value and forwards it downstream, substituting
 * "en_US-male" when the key is unset.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CrewChiefVoicePackCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsManager.CREW_CHIEF_VOICE_PACK_KEY] ?: "en_US-male")
    }
}
