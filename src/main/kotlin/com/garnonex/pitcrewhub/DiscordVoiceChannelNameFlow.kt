package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that emits the active Discord voice channel name, falling back to the last known name.
 * It prefers the currently active channel name, but if that is null, it returns the last recorded channel name.
 *
 * @param flow The Flow of Preferences containing the Discord data.
 */
class DiscordVoiceChannelNameFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The last name is used only when the current key is absent; each flow picks its own pair,
        // so name and ID may differ in source.
        flow.collect { preferences ->
            collector.emit(
                preferences[SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY]
                    ?: preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY]
            )
        }
    }
}
