/*
 * One completed lap: its number, millisecond time, stint and flags.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class CompletedLapEntry(
    val lapNumber: Int,
    val lapTimeMillis: Int,
    val isBest: Boolean,
    val stintIndex: Int,
    val isTimeTrial: Boolean
)
