/*
 * Groups timing figures in milliseconds: total time, gross and net lap averages, pit out and pit
 * in extras, and a clean lap count.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

data class StintPaceStats(
    val totalTimeMs: Long,
    val grossAvgMs: Int,
    val netAvgMs: Int,
    val pitOutExtraMs: Long,
    val pitInExtraMs: Long,
    val totalPitExtraMs: Long,
    val hasPitOut: Boolean,
    val hasPitIn: Boolean,
    val cleanLapCount: Int
)
