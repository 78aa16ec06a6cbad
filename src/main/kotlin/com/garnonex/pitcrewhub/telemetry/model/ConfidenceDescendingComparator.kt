package com.garnonex.pitcrewhub.telemetry.model

/** Orders [LocalCandidate] results by confidence, highest first. */
class ConfidenceDescendingComparator : Comparator<LocalCandidate> {
    /**
     * Arguments are swapped from the natural order so that higher confidence sorts first.
     */
    override fun compare(a: LocalCandidate, b: LocalCandidate): Int =
        b.confidence.compareTo(a.confidence)
}
