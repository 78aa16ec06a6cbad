/*
 * Records its bound stint as the pending deletion target; nothing is deleted here, the stint is
 * only stored.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class RequestStintDelete(private val stint: SavedStintGroup, private val stintToDelete: MutableState<SavedStintGroup?>) : Function0<Unit> {
    override fun invoke() {
        stintToDelete.value = stint
    }
}
