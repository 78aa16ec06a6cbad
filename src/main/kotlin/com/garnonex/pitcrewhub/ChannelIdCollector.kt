/*
 * Turns each preferences snapshot into just the stored Discord voice channel id, passing it to the
 * downstream collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value is null when the key is unset.
        downstream.emit(value[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY])
    }
}
