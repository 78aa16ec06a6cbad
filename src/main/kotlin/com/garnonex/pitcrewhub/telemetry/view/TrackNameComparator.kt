/*
 * Sorts tracks by nameLong using String's natural ordering, which is case-sensitive and
 * lexicographic.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

import kotlin.comparisons.compareValues

/** Orders tracks by their long name. */
class TrackNameComparator : Comparator<TrackMetadata> {
    override fun compare(a: TrackMetadata, b: TrackMetadata): Int = compareValues(a.nameLong, b.nameLong)
}
