/*
 * Orders stint groups by ascending startDate, with compareValues ranking null lowest.
 */
package com.garnonex.pitcrewhub.telemetry.view

internal class StartDateComparator : Comparator<SavedStintGroup> {
    override fun compare(a: SavedStintGroup, b: SavedStintGroup): Int = compareValues(a.startDate, b.startDate)
}
