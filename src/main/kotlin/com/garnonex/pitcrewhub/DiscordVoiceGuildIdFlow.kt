package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that emits the Discord Guild ID.
 * It prioritizes the active Guild ID, but falls back to the last known Guild ID if the active one is null.
 *
 * @param flow The flow of Preferences to observe.
 */
class DiscordVoiceGuildIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Runs in the collector's coroutine and ends only when the source flow ends; null means
        // neither key is stored.
        flow.collect { preferences ->
            collector.emit(
                preferences[SettingsManager.DISCORD_VOICE_GUILD_ID_KEY]
                    ?: preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_ID_KEY]
            )
        }
    }
}
