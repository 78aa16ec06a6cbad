/*
 * Stores the target stint paired with its initialPitInIds set as one value, so both parts are
 * always replaced together in a single write.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class SetStintToSplit(private val stintToSplit: MutableState<Pair<SavedStintGroup, Set<Long>>?>) : Function2<SavedStintGroup, Set<Long>, Unit> {
    override fun invoke(targetStint: SavedStintGroup, initialPitInIds: Set<Long>) {
        stintToSplit.value = targetStint to initialPitInIds
    }
}
