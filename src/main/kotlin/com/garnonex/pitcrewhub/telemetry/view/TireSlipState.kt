/*
 * Holds one snapshot of slip metrics for the four wheels, the ABS and TCS cut values, the TCS and
 * ASM flags, and a headline label with its zone.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class TireSlipState(
    val fl: WheelSlipMetric,
    val fr: WheelSlipMetric,
    val rl: WheelSlipMetric,
    val rr: WheelSlipMetric,
    val absCutPercent: Int,
    val tcsCutPercent: Int,
    val isTcsFlagActive: Boolean,
    val isAsmFlagActive: Boolean,
    val headlineLabel: String,
    val headlineZone: WheelSlipZone,
)
