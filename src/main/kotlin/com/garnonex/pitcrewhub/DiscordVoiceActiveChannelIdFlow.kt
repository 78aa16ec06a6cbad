package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that provides the active Discord voice channel ID.
 * It prefers the "current" channel ID if available, otherwise falling back to the "last" channel ID.
 */
class DiscordVoiceActiveChannelIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once per preferences snapshot, even when only an unrelated key changed, so
        // collectors may receive the same ID repeatedly.
        flow.collect { preferences ->
            collector.emit(
                preferences[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY]
                    ?: preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_ID_KEY]
            )
        }
    }
}
