/*
 * Orders stint groups so that those whose stintRole is exactly "QUALI" sort first; every other
 * pair compares equal.
 */
package com.garnonex.pitcrewhub.telemetry.view

internal class QualiFirstComparator : Comparator<SavedStintGroup> {
    override fun compare(a: SavedStintGroup, b: SavedStintGroup): Int {
        val pa = if (a.stintRole == "QUALI") 0 else 1
        val pb = if (b.stintRole == "QUALI") 0 else 1
        return compareValues(pa, pb)
    }
}
