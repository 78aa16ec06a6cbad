/*
 * Writes the scale into editable DataStore preferences, clamped to 0.35–1.4, so 2.0 is stored as
 * 1.4.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPerfectTiresScale(scale: Float) {
    this[SettingsManager.PERFECT_TIRES_SCALE_KEY] = scale.coerceIn(
        0.35f,
        1.4f,
    )
}
