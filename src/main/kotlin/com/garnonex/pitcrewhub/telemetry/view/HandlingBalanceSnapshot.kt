/*
 * Immutable record of one handling sample: balance, classified state, corner phase and steering
 * inputs.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class HandlingBalanceSnapshot(
    val balanceIndex: Float, val state: HandlingState,
    val phase: CornerPhase, val steeringDeg: Float,
    val yawDegPerSec: Float, val hasExtendedSteering: Boolean
)
