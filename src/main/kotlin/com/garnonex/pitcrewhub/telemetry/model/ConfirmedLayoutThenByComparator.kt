/*
 * Ranks track candidates that the previous comparator ties by a layout score built from the
 * confirmed-layout predicate and two fixed track ids.
 */
package com.garnonex.pitcrewhub.telemetry.model

class ConfirmedLayoutThenByComparator<T>(
    private val previousComparator: Comparator<T>,
    private val isConfirmedLayout: (GT7TrackRepository.TrackMatchCandidate) -> Boolean,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // On a tie of the previous comparator, rank by layout score, highest first.
        val primary = previousComparator.compare(a, b)
        if (primary != 0) return primary

        val aScore = scoreLayout(a as GT7TrackRepository.TrackMatchCandidate)
        val bScore = scoreLayout(b as GT7TrackRepository.TrackMatchCandidate)
        // Reversed so higher scores lead: preferred id 2, ordinary 1, confirmed 0, demoted -1.
        return compareValues(bScore, aScore)
    }

    /** Layout score: confirmed layouts 0, [ID_PREFERRED] 2, [ID_DEMOTED] -1, else 1. */
    private fun scoreLayout(c: GT7TrackRepository.TrackMatchCandidate): Int {
        // The predicate is checked before the ids, so a confirmed layout with a preferred or
        // demoted id still scores 0.
        if (isConfirmedLayout(c)) return 0
        return when {
            c.track.id == ID_PREFERRED -> 2
            c.track.id == ID_DEMOTED   -> -1
            else                       -> 1
        }
    }

    companion object {
        private const val ID_PREFERRED = "c58e28"
        private const val ID_DEMOTED   = "d93f3a"
    }
}
