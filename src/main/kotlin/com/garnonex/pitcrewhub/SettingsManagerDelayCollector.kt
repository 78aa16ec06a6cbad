/*
 * Maps each Preferences snapshot to the stored delay as a Float and forwards it downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerDelayCollector(private val unsafeFlow: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset delay reads as 0f.
        val n = value[SettingsManager.DISCORD_VOICE_DELAY_KEY] ?: 0f
        this.unsafeFlow.emit(n)
    }
}
