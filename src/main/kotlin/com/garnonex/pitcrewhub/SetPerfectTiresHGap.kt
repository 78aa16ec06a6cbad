/*
 * Writes the gap into editable DataStore preferences, clamped to 0.2–5.0, so 7.0 is stored as 5.0.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPerfectTiresHGap(gap: Float) {
    this[SettingsManager.PERFECT_TIRES_H_GAP_KEY] = gap.coerceIn(
        0.2f,
        5.0f,
    )
}
