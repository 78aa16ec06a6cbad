/*
 * Saves the current stint index together with today's date, formatted from the current time,
 * through SettingsManager as daily stint information.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString

private suspend fun saveDailyStintInfo4(currentStintIndex: MutableState<Int>) {
    SettingsManager.saveDailyStintInfo(currentStintIndex.value, getFormattedDateString(getCurrentTimeMillis()))
}
