/*
 * Writes the ref-lap brake beep flag unchanged into the given mutable preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveRefLapBrakeBeepEnabled(
    preferences: MutablePreferences, enabled: Boolean
) {
    preferences[SettingsManager.REF_LAP_BRAKE_BEEP_ENABLED_KEY] = enabled
}
