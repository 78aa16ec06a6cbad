/*
 * Saves whether the delta persists across pit stops as a boolean preference.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.savePersistDeltaAcrossPitsEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.PERSIST_DELTA_ACROSS_PITS_KEY] = enabled
}
