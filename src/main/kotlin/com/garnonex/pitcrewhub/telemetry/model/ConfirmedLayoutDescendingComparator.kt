/*
 * Puts track candidates that the supplied predicate marks as confirmed layouts ahead of the rest.
 */
package com.garnonex.pitcrewhub.telemetry.model

class ConfirmedLayoutDescendingComparator<T>(
    private val isConfirmedLayout: (GT7TrackRepository.TrackMatchCandidate) -> Boolean,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aConfirmed = isConfirmedLayout(a as GT7TrackRepository.TrackMatchCandidate)
        val bConfirmed = isConfirmedLayout(b as GT7TrackRepository.TrackMatchCandidate)
        // compareValues orders false before true, so the arguments are swapped: a confirmed a with
        // an unconfirmed b yields a negative result.
        return compareValues(bConfirmed, aConfirmed)
    }
}
