/*
 * Stores the flag as given under the push-to-pit-crew key in editable DataStore preferences, with
 * no check.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPushToPitCrewEnabled(enabled: Boolean) {
    this[SettingsManager.PUSH_TO_PIT_CREW_ENABLED_KEY] = enabled
}
