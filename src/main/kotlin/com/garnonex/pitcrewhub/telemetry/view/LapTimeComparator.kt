package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * Equal lap times compare as 0, so a stable sort keeps their order.
 */
class LapTimeComparator : Comparator<SavedLapEntity> {
    // Orders laps by lap time, fastest first.
    override fun compare(a: SavedLapEntity, b: SavedLapEntity): Int = compareValues(a.lapTimeMillis, b.lapTimeMillis)
}
