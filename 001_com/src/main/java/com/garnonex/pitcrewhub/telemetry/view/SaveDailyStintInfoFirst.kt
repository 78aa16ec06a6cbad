/*
 * Persists the current stint index from a Compose state holder, read at call time, together with
 * today's formatted date through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString

suspend fun saveDailyStintInfoFirst(
    currentStintIndexDelegate: MutableState<Int>
) {
    SettingsManager.saveDailyStintInfo(
        currentStintIndexDelegate.value,
        getFormattedDateString(getCurrentTimeMillis())
    )
}
