/*
 * Writes the shift tone on/off flag unchanged into the given mutable preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveShiftToneEnabled(
    preferences: MutablePreferences, enabled: Boolean
) {
    preferences[SettingsManager.SHIFT_TONE_ENABLED_KEY] = enabled
}
