/*
 * Orders TrackMetadata by the natural ordering of nameLong, so sorting with it puts tracks in name
 * order.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

import java.util.Comparator

class TrackNameComparator : Comparator<TrackMetadata> {
    override fun compare(a: TrackMetadata, b: TrackMetadata) =
        compareValues(a.nameLong, b.nameLong)
}
