/*
 * Stores the flag as given under the reference-lap voice cues key in editable DataStore
 * preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRefLapVoiceCuesEnabled(enabled: Boolean) {
    this[SettingsManager.REF_LAP_VOICE_CUES_ENABLED_KEY] = enabled
}
