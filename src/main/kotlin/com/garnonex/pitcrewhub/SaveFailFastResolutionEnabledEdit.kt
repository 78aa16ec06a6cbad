/*
 * Sets the fail-fast resolution flag in the supplied preferences under its own boolean key.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveFailFastResolutionEnabledEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.FAIL_FAST_RESOLUTION_ENABLED_KEY] = enabled
}
