package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveDiscordVoiceChannel(
    preferences: MutablePreferences,
    channelId: String,
    channelName: String?,
    guildName: String?,
    guildId: String?
) {
    preferences[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY] = channelId
    // A null name or id clears the current key so values from an earlier channel don't remain.
    channelName?.let { preferences[SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY)
    guildName?.let { preferences[SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY)
    guildId?.let { preferences[SettingsManager.DISCORD_VOICE_GUILD_ID_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_ID_KEY)
    // The "last" entries are overwritten together so they always describe the same channel.
    preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_ID_KEY] = channelId
    // A null here clears the older "last" value so it cannot belong to a different channel.
    channelName?.let { preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY)
    guildName?.let { preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY)
    guildId?.let { preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_ID_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_LAST_GUILD_ID_KEY)
}
