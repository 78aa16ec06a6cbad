/*
 * Writes the track mapping mode flag unchanged into the given mutable preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTrackMappingModeEnabled(
    preferences: MutablePreferences, enabled: Boolean
) {
    preferences[SettingsManager.TRACK_MAPPING_MODE_ENABLED_KEY] = enabled
}
