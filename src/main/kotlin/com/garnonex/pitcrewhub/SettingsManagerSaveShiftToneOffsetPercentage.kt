/*
 * Stores the shift tone offset percentage clamped to 0.1..10, so 0f is saved as 0.1f and 25f as
 * 10f.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.ranges.coerceIn

internal fun saveShiftToneOffsetPercentage(
    preferences: MutablePreferences, percentage: Float
) {
    preferences[SettingsManager.SHIFT_TONE_OFFSET_FLOAT_KEY] = percentage.coerceIn(0.1f, 10f)
}
