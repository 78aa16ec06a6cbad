package com.garnonex.pitcrewhub.telemetry.model

import kotlin.math.abs

/**
 * Orders [TrackMetadata] candidates by how closely their length matches the recorded
 * lap length. Smallest difference sorts first.
 */
class TrackProximityComparator(
    private val recordedLengthMeters: Float
) : Comparator<TrackMetadata> {
    override fun compare(a: TrackMetadata, b: TrackMetadata): Int {
        val proximityA = abs(a.lengthMeters - recordedLengthMeters)
        val proximityB = abs(b.lengthMeters - recordedLengthMeters)
        // The difference is absolute, so tracks 50 m shorter and 50 m longer compare equal.
        return proximityA.compareTo(proximityB)
    }
}
