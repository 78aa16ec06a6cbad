/*
 * Stores the Discord voice auto-reconnect flag in the given mutable preferences under its own key.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveDiscordVoiceAutoReconnectEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.DISCORD_VOICE_AUTO_RECONNECT_KEY] = enabled
}
