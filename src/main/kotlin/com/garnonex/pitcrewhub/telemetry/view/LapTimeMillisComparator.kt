/*
 * Orders saved laps by ascending lapTimeMillis, and a null lap throws NullPointerException through
 * the !! operator.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class LapTimeMillisComparator : Comparator<SavedLapEntity> {
    override fun compare(a: SavedLapEntity?, b: SavedLapEntity?): Int {
        return compareValues(a!!.lapTimeMillis, b!!.lapTimeMillis)
    }
}
