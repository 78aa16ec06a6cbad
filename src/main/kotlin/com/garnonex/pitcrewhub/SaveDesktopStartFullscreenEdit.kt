/*
 * Records whether the desktop app starts fullscreen by setting a boolean in the supplied
 * preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveDesktopStartFullscreenEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[SettingsManager.DESKTOP_START_FULLSCREEN_KEY] = enabled
}
