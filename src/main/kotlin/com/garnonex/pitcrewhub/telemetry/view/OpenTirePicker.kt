/*
 * Takes no arguments and writes its bound stint into the shared tire-picker state, replacing any
 * earlier value.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class OpenTirePicker(private val stint: SavedStintGroup, private val stintForTirePicker: MutableState<SavedStintGroup?>) : Function0<Unit> {
    override fun invoke() {
        stintForTirePicker.value = stint
    }
}
