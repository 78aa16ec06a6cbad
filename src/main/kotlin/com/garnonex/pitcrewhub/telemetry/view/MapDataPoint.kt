package com.garnonex.pitcrewhub.telemetry.view

/**
 * Map layer — one (x,z) sample plus speed and driver input channels.
 */
data class MapDataPoint(
    val x: Float,
    val z: Float,
    val speedKmh: Float,
    val throttle: Float = 0f,
    val brake: Float = 0f,
    val steeringAngleDeg: Float = 0f,
    val gear: Int = 0,
)
