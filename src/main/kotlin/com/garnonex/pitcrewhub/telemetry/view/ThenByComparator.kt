/*
 * Wraps another comparator and breaks its ties by ascending startDate.
 */
package com.garnonex.pitcrewhub.telemetry.view

internal class ThenByComparator(private val previous: Comparator<SavedStintGroup>) : Comparator<SavedStintGroup> {
    override fun compare(a: SavedStintGroup, b: SavedStintGroup): Int {
        val pc = previous.compare(a, b)
        // Only a zero from previous reaches the date check, so two QUALI groups fall back to date
        // order.
        return if (pc != 0) pc else compareValues(a.startDate, b.startDate)
    }
}
