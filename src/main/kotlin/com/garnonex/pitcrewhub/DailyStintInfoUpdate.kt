/*
 * Writes the daily stint count and its date string into the same preferences edit.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyDailyStintInfo(
    prefs: MutablePreferences,
    count: Int,
    dateStr: String,
) {
    prefs[SettingsManager.DAILY_STINT_COUNT_KEY] = count
    prefs[SettingsManager.DAILY_STINT_DATE_KEY] = dateStr
}
