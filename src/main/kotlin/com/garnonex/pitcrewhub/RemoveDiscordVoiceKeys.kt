package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Clears every Discord voice key from the given [MutablePreferences]: the current
 * selection (channel/guild IDs/names), the "last voice channel" keys, and the auto-reconnect
 * toggle.
 */
internal fun MutablePreferences.removeDiscordVoiceKeys() {
    remove(SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY)
    remove(SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY)
    remove(SettingsManager.DISCORD_VOICE_GUILD_ID_KEY)
    remove(SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY)
    // These names must match the keys written elsewhere exactly; a mismatch silently leaves the
    // old value stored.
    remove(stringPreferencesKey("discord_voice_last_guild_id"))
    remove(stringPreferencesKey("discord_voice_last_guild_name"))
    remove(stringPreferencesKey("discord_voice_last_channel_id"))
    remove(stringPreferencesKey("discord_voice_last_channel_name"))
    // Removing the toggle means a later read finds no stored value rather than false.
    remove(booleanPreferencesKey("discord_voice_auto_reconnect"))
}
