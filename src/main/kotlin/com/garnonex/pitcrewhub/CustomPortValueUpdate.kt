/*
 * Stores the custom port clamped to 1024..65535, so 80 becomes 1024.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCustomPortValue(
    preferences: MutablePreferences,
    port: Int,
) {
    preferences[SettingsManager.CUSTOM_PORT_VALUE_KEY] = port.coerceIn(1024, 65535)
}
