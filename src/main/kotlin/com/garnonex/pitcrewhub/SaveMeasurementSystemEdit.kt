/*
 * Stores the measurement system as its enum constant name, so renaming a constant changes the
 * written value.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveMeasurementSystemEdit(
    preferences: MutablePreferences,
    system: MeasurementSystem,
) {
    preferences[SettingsManager.MEASUREMENT_SYSTEM_KEY] = system.name
}
