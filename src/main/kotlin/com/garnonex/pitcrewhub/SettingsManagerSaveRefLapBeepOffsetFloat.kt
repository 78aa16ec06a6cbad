/*
 * Stores the ref-lap beep offset float clamped to 0..100, so 150f is saved as 100f.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.ranges.coerceIn

internal fun saveRefLapBeepOffsetFloat(
    preferences: MutablePreferences, percentage: Float
) {
    preferences[SettingsManager.REF_LAP_BEEP_OFFSET_FLOAT_KEY] = percentage.coerceIn(0f, 100f)
}
