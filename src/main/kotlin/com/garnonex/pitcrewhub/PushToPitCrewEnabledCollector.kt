package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A missing key reads as false, so this stays off until it is explicitly enabled.
 */
internal class PushToPitCrewEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enabled = value[SettingsManager.PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false
        downstream.emit(enabled)
    }
}
