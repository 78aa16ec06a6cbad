/*
 * Switches the pure-black card background setting by saving the opposite of the value the given
 * state holds when called.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.State

import com.garnonex.pitcrewhub.SettingsManager

private suspend fun togglePureBlackCardsBackground(pureBlackBackgrounds: State<Boolean>) {
    SettingsManager.savePureBlackCardsBackground(!pureBlackBackgrounds.value)
}
