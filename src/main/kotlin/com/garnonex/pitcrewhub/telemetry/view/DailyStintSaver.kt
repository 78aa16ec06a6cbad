/*
 * Stores the current stint index, read from the Compose state when the function runs, together
 * with today's formatted date through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString

suspend fun saveDailyStint(currentStintIndex: MutableState<Int>) {
    SettingsManager.saveDailyStintInfo(currentStintIndex.value, getFormattedDateString(getCurrentTimeMillis()))
}
