/*
 * Chains onto a previous comparator and falls back to candidate confidence only when that
 * comparator reports a tie.
 */
package com.garnonex.pitcrewhub.telemetry.model

class ConfidenceThenByComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previousComparator.compare(a, b)
        if (primary != 0) return primary
        // Elements must be TrackMatchCandidate instances, or the cast throws.
        val aConf = (a as GT7TrackRepository.TrackMatchCandidate).confidence
        val bConf = (b as GT7TrackRepository.TrackMatchCandidate).confidence
        return compareValues(bConf, aConf) // higher confidence first
    }
}
