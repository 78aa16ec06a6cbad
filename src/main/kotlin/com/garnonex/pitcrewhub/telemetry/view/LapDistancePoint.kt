/*
 * Pairs lap distance in meters with lap time in milliseconds, while speed, position and game time
 * default to zero.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class LapDistancePoint(
    val distanceMeters: Float,
    val lapTimeMs: Int,
    val speed: Float = 0f,
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f,
    val gameTimeOnTrack: Int = 0
)
