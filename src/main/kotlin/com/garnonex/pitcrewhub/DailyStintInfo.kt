/*
 * Reads one settings snapshot and returns the daily stint count, or 1 when unset, paired with the
 * stored stint date.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun dailyStintInfo(): Pair<Int, String> {
    val settingsPrefs = SettingsManager.dataStore.data.first()
    return (settingsPrefs[SettingsManager.DAILY_STINT_COUNT_KEY] ?: 1) to
        (settingsPrefs[SettingsManager.DAILY_STINT_DATE_KEY] ?: "")
}
