/*
 * Argument-taking counterpart of RequestStintDelete: writes the given stint into the
 * pending-deletion state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class SetStintToDelete(private val stintToDelete: MutableState<SavedStintGroup?>) : Function1<SavedStintGroup, Unit> {
    override fun invoke(stint: SavedStintGroup) {
        stintToDelete.value = stint
    }
}
