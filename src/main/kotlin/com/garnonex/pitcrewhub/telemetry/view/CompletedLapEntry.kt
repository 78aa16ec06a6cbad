package com.garnonex.pitcrewhub.telemetry.view

/**
 * Defaults describe a clean lap that is not best or out-lap, with no trace, session context or
 * fuel value.
 */
data class CompletedLapEntry(
    val lapNumber: Int,
    val lapTimeMillis: Int,
    val isBest: Boolean = false,
    val stintIndex: Int = 1,
    val isTimeTrial: Boolean = false,
    val isCleanCompletedLap: Boolean = true,
    val isOutLap: Boolean = false,
    val lapTrace: List<LapDistancePoint> = emptyList(),
    // Session context
    val trackId: String? = null,
    val trackName: String? = null,
    val carId: Int = 0,
    // True when there is a fuel-burned value for this lap.
    val hasFuelConsumption: Boolean = false
)
