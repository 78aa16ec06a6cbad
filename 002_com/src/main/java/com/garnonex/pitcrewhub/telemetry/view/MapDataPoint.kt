/*
 * Holds one map sample: x/z position, speed in km/h, and throttle and brake defaulting to zero.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class MapDataPoint(
    val x: Float,
    val z: Float,
    val speedKmh: Float,
    val throttle: Float = 0f,
    val brake: Float = 0f
)
