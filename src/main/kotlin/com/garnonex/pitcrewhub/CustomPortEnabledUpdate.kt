/*
 * Writes the custom port enabled flag into a preferences object being edited.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCustomPortEnabled(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.CUSTOM_PORT_ENABLED_KEY] = enabled
}
