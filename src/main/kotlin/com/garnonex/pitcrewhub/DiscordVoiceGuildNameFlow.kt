package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that emits the Discord voice guild name, or the last known guild name if the active one is null.
 */
class DiscordVoiceGuildNameFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Nothing filters consecutive duplicates, so any other preference change re-emits the same
        // name.
        flow.collect { preferences ->
            collector.emit(
                preferences[SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY]
                    ?: preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY]
            )
        }
    }
}
