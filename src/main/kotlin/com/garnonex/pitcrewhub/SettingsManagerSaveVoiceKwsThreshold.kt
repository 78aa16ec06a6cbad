/*
 * Writes the voice KWS threshold float exactly as passed, with no range clamping.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveVoiceKwsThreshold(
    preferences: MutablePreferences, threshold: Float
) {
    preferences[SettingsManager.VOICE_KWS_THRESHOLD_KEY] = threshold
}
