/*
 * Immutable value holding one braking zone's start index, distance and X/Z position, approach
 * speed, peak brake percent and speed drop.
 */
package com.garnonex.pitcrewhub.telemetry.engine

data class ReferenceBrakingZone(
    val startIndex: Int,
    val startDistanceMeters: Float,
    val startX: Float,
    val startZ: Float,
    val approachSpeedMps: Float,
    val maxBrakePercent: Float,
    val speedDropKmh: Float
)
