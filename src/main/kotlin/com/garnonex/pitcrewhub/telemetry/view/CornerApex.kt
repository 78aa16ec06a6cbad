/*
 * Detected corner apex: sample index, position, speed, peak steering and gear.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class CornerApex(
    val index: Int,
    val x: Float,
    val z: Float,
    val speedKmh: Float,
    val maxSteeringAngleDeg: Float = 0f,
    val apexGear: Int = 0
)
