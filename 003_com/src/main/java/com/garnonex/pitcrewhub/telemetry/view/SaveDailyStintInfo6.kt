/*
 * Saves the current stint index and a date string built from the current time, so the stored stint
 * info is tied to that day.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString

private suspend fun saveDailyStintInfo6(currentStintIndex: MutableState<Int>) {
    SettingsManager.saveDailyStintInfo(currentStintIndex.value, getFormattedDateString(getCurrentTimeMillis()))
}
