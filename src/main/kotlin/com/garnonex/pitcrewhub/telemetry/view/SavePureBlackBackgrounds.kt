/*
 * Toggles pure-black card backgrounds by saving the inverse of the current value, so true stores
 * false.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.State

import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveSettingsFromTelemetryViewPureBlackBackgrounds(
    pureBlackBackgrounds: State<Boolean>
) {
    SettingsManager.savePureBlackCardsBackground(
        !pureBlackBackgrounds.value
    )
}
