/*
 * Breaks ties of a previous comparator by each track candidate's bestProximity value.
 */
package com.garnonex.pitcrewhub.telemetry.model

class ProximityThenByComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previousComparator.compare(a, b)
        if (primary != 0) return primary
        val aDist = (a as GT7TrackRepository.TrackMatchCandidate).bestProximity
        val bDist = (b as GT7TrackRepository.TrackMatchCandidate).bestProximity
        // The arguments are in natural order, so a lower bestProximity sorts first, unlike the
        // swapped, descending tiebreakers.
        return compareValues(aDist, bDist)
    }
}
