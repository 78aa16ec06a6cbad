package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

/** Uses the wrapped comparator, then ascending date as a tie-breaker. */
class DateTieBreakCopyComparator(private val comparator: Comparator<SavedLapEntity>) : Comparator<SavedLapEntity> {
    override fun compare(a: SavedLapEntity, b: SavedLapEntity): Int {
        val primary = comparator.compare(a, b)
        // A nonzero wrapped result always wins; only ties fall back to ascending date.
        if (primary != 0) return primary
        return compareValues(a.date, b.date)
    }
}
