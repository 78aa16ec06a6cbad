/*
 * DataStore edit block that writes the high-precision delta flag, true or false, under its boolean
 * preferences key.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveHighPrecisionDeltaEnabledEdit(private val enabled: Boolean) :
        suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsManager.HIGH_PRECISION_DELTA_ENABLED_KEY] = enabled
    }
}
