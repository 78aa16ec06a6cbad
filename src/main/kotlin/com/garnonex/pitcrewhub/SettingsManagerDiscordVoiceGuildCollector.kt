/*
 * Turns each Preferences snapshot into one guild ID string and emits it to the wrapped collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerDiscordVoiceGuildCollector(private val thisUnsafeFlow: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val last = value[SettingsManager.DISCORD_VOICE_LAST_GUILD_ID_KEY]
        val selected = value[SettingsManager.DISCORD_VOICE_GUILD_ID_KEY]
        // The last-used guild ID wins over the selected one, and null goes downstream only when
        // neither key is set.
        thisUnsafeFlow.emit(last ?: selected)
    }
}
