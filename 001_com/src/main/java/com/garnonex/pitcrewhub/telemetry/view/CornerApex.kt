package com.garnonex.pitcrewhub.telemetry.view

/**
 * A helper to hold corner information.
 */
data class CornerApex(
    private val index: Int,
    val x: Float,
    val z: Float,
    val speedKmh: Float
)
