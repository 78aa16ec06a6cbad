/*
 * Applies a Discord voice channel selection to the given preferences. Each current field is set
 * when non-null and removed when null, and a complete channel and guild pair is also copied into
 * the last-channel keys.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveDiscordVoiceChannelEdit(
    preferences: MutablePreferences,
    channelId: String?,
    channelName: String?,
    guildName: String?,
    guildId: String?,
) {
    // Each field is handled on its own, so passing a guild without a channel stores the guild and
    // removes the channel entry.
    if (channelId != null) preferences[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY] = channelId else preferences.remove(SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY)
    if (channelName != null) preferences[SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY] = channelName else preferences.remove(SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY)
    if (guildName != null) preferences[SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY] = guildName else preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY)
    if (guildId != null) preferences[SettingsManager.DISCORD_VOICE_GUILD_ID_KEY] = guildId else preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_ID_KEY)
    // Remember the last channel only when a full channel/guild pair is selected
    if (channelId != null && guildId != null) {
        // Clearing the selection does not reach here, so it leaves the previous pair in place.
        preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_ID_KEY] = channelId
        // The optional names follow the new pair, so a missing name removes the stale last name
        // rather than keeping one from an older channel.
        channelName?.let { preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY)
        guildName?.let { preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY] = it } ?: preferences.remove(SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY)
        preferences[SettingsManager.DISCORD_VOICE_LAST_GUILD_ID_KEY] = guildId
    }
}
