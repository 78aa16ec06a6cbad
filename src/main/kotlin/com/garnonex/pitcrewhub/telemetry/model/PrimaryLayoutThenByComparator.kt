/*
 * Splits tied results of a previous comparator by GT7TrackRepository.isPrimaryLayout on each
 * candidate's track.
 */
package com.garnonex.pitcrewhub.telemetry.model

class PrimaryLayoutThenByComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // On a tie of the previous comparator, primary layouts come first.
        val primary = previousComparator.compare(a, b)
        if (primary != 0) return primary
        val aPrimary = GT7TrackRepository.isPrimaryLayout((a as GT7TrackRepository.TrackMatchCandidate).track)
        val bPrimary = GT7TrackRepository.isPrimaryLayout((b as GT7TrackRepository.TrackMatchCandidate).track)
        // compareValues orders false before true, so swapping b and a makes a primary a return
        // negative.
        return compareValues(bPrimary, aPrimary)
    }
}
