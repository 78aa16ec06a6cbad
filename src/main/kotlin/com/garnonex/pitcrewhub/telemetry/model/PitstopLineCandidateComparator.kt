package com.garnonex.pitcrewhub.telemetry.model

/**
 * Orders track candidates by length difference, smallest first.
 * Candidates without a known length difference sort last.
 */
class PitstopLineCandidateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Null differences become Float.MAX_VALUE, so unknown candidates tie with each other and
        // sort last.
        val aDiff = (a as GT7TrackRepository.TrackMatchCandidate).lengthDiffMeters ?: Float.MAX_VALUE
        val bDiff = (b as GT7TrackRepository.TrackMatchCandidate).lengthDiffMeters ?: Float.MAX_VALUE
        return compareValues(aDiff, bDiff)
    }
}
