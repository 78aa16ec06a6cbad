/*
 * Writes the gap into editable DataStore preferences, clamped to 0.2–3.5, so 0.1 is stored as 0.2.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPerfectTiresVGap(gap: Float) {
    this[SettingsManager.PERFECT_TIRES_V_GAP_KEY] = gap.coerceIn(
        0.2f,
        3.5f,
    )
}
