/*
 * Stores the chosen Discord voice channel as a DataStore edit. The channel id is always written.
 * Each optional name or guild id is written when present and removed when null, so no value from
 * an earlier selection is left behind.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveDiscordVoiceChannelEdit(
        private val channelId: String,
        private val channelName: String?,
        private val guildName: String?,
        private val guildId: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY] = channelId
        if (channelName != null) {
            p[SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY] = channelName
        } else {
            p.remove(SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY)
        }
        if (guildName != null) {
            p[SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY] = guildName
        } else {
            p.remove(SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY)
        }
        if (guildId != null) {
            p[SettingsManager.DISCORD_VOICE_GUILD_ID_KEY] = guildId
        } else {
            p.remove(SettingsManager.DISCORD_VOICE_GUILD_ID_KEY)
        }
    }
}
