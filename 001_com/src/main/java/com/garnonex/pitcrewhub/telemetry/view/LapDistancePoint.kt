package com.garnonex.pitcrewhub.telemetry.view

/**
 * A simple, self-contained model of a single point of a lap, keyed by distance.
 */
data class LapDistancePoint(
    val distanceMeters: Float, // Where we are in the lap
    val lapTimeMs: Int,        // Elapsed time at this point
    val speed: Float           // Speed at this point
)
