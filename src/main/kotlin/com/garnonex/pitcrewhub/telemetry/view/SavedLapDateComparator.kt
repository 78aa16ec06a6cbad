/*
 * Orders elements oldest first by casting each to SavedLapEntity and comparing date.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class SavedLapDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as SavedLapEntity).date, (b as SavedLapEntity).date)
    }
}
