/*
 * Saves the Discord voice delay clamped to 0..5, so 7.5 is stored as 5.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveDiscordVoiceDelayEdit(
    preferences: MutablePreferences,
    delay: Float,
) {
    preferences[SettingsManager.DISCORD_VOICE_DELAY_KEY] = delay.coerceIn(0f, 5f)
}
