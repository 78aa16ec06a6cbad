/*
 * Stores the tire overheating voice toggle as a boolean preference. The top-level suspend function
 * hands the flag to SettingsManager.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveTireOverheatingVoiceEnabled(enabled: Boolean) {
    this[SettingsManager.TIRE_OVERHEATING_VOICE_ENABLED_KEY] = enabled
}

suspend fun saveTireOverheatingVoiceEnabled(enabled: Boolean) {
    SettingsManager.saveTireOverheatingVoiceEnabled(enabled)
}
