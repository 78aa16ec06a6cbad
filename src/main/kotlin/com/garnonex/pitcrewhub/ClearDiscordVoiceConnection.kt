/*
 * Removes the stored Discord voice channel and guild ids and names together, so no partial voice
 * connection stays saved.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearDiscordVoiceConnection(preferences: MutablePreferences) {
    preferences.remove(SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY)
    preferences.remove(SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY)
    preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_ID_KEY)
    preferences.remove(SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY)
}
