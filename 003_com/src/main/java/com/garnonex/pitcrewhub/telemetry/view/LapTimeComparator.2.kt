package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class LapTimeComparator : Comparator<SavedLapEntity> {
    /**
     * Ascending lap time, so the fastest lap sorts first.
     */
    override fun compare(a: SavedLapEntity, b: SavedLapEntity): Int =
        compareValues(a.lapTimeMillis, b.lapTimeMillis)
}
