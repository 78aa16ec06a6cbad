/*
 * Stores the telemetry frequency as its enum constant's name, so renaming a constant changes the
 * saved text.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTelemetryFrequency(
    preferences: MutablePreferences, frequency: TelemetryFrequency
) {
    preferences[SettingsManager.TELEMETRY_FREQUENCY_KEY] = frequency.name
}
