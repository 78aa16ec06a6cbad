/*
 * Carries one immutable snapshot of micro-sector state: per-sector statuses, the active sector
 * index, nullable timing figures, lap counts and calibration flag.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class MicroSectorsSummary(
    val sectorStatuses: List<MicroSectorStatus>,
    val activeSectorIndex: Int,
    val optimalLapTimeMs: Int?,
    val bestActualLapTimeMs: Int?,
    val potentialGainMs: Int?,
    val consistencyPercent: Float?,
    val cleanFlyingLapCount: Int,
    val isOutLapCalibrating: Boolean,
)
