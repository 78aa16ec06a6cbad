/*
 * Writes the welcome message on/off flag unchanged into the given mutable preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveWelcomeMessageEnabled(
    preferences: MutablePreferences, enabled: Boolean
) {
    preferences[SettingsManager.WELCOME_MESSAGE_ENABLED_KEY] = enabled
}
