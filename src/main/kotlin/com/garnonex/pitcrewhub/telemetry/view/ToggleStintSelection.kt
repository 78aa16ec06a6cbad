/*
 * Flips the bound stint's membership in the shared selection list: removes its id if present,
 * otherwise appends it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.snapshots.SnapshotStateList

class ToggleStintSelection(private val selectedStintIds: SnapshotStateList<String>, private val stint: SavedStintGroup) : Function0<Unit> {
    override fun invoke() {
        if (selectedStintIds.contains(stint.stintId)) {
            selectedStintIds.remove(stint.stintId)
        } else {
            // The add happens only when the id is absent, so toggling alone never adds duplicates.
            selectedStintIds.add(stint.stintId)
        }
    }
}
