/*
 * Writes whether lap history is saved, as a boolean in the given preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveLapHistoryEnabledEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.SAVE_LAP_HISTORY_ENABLED_KEY] = enabled
}
