package com.garnonex.pitcrewhub.telemetry.engine

import com.garnonex.pitcrewhub.getCurrentTimeMillis

/**
 * Result details of a single completed gear transition.
 */
data class ShiftEvent(
    val fromGear: Int,
    val toGear: Int,
    val shiftRpm: Float,
    val targetRpm: Float,
    val rpmDelta: Float, // shiftRpm minus targetRpm (> 0 means over-revving, < 0 means early)
    val type: StintShiftType,
    val timestampMs: Long = getCurrentTimeMillis()
)
