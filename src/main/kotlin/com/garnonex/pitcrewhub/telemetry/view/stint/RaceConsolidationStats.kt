/*
 * Carries race-only totals built by calculateRaceConsolidation; quali stints appear only in
 * stintStatsById.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

/**
 * totalPitTimeMs sums each race stint's pit-lap time above its clean-lap average.
 */
data class RaceConsolidationStats(
    val totalRaceLaps: Int,
    val totalRaceTimeMs: Long,
    val totalPitTimeMs: Long,
    val grossAvgPaceMs: Int,
    val netAvgPaceMs: Int,
    val bestRaceLapMs: Int,
    val stintStatsById: Map<String, StintPaceStats>
)
