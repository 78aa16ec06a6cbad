package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

/** Uses the wrapped comparator, then ascending date as a tie-breaker. */
class DateTieBreakComparator(private val comparator: Comparator<SavedLapEntity>) : Comparator<SavedLapEntity> {
    override fun compare(a: SavedLapEntity, b: SavedLapEntity): Int {
        val primary = comparator.compare(a, b)
        // Date is consulted only on a wrapped tie; equal dates still return 0.
        if (primary != 0) return primary
        return compareValues(a.date, b.date)
    }
}
