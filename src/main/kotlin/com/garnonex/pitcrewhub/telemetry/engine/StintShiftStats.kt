/*
 * Holds one stint's shift counts, whole-number percentages, behavior state and latest shift.
 */
package com.garnonex.pitcrewhub.telemetry.engine

/**
 * Every field has a default, so StintShiftStats() stands for an empty first stint still in
 * CALCULATING.
 */
data class StintShiftStats(
    val stintIndex: Int = 1,
    val shortShiftCount: Int = 0,
    val powerBandShiftCount: Int = 0,
    val overShiftCount: Int = 0,
    val totalShifts: Int = 0,

    val shortShiftPct: Int = 0,
    val powerBandPct: Int = 0,
    val overShiftPct: Int = 0,

    val behaviorState: StintBehaviorState = StintBehaviorState.CALCULATING,
    val isFuelConsumptionEnabled: Boolean = false,

    val lastShift: ShiftEvent? = null
)
