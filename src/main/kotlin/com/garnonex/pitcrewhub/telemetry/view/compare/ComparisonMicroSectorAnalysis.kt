/*
 * Holds two laps' micro-sector splits in milliseconds, each lap's sectors won, and a combined
 * optimal lap time.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

data class ComparisonMicroSectorAnalysis(
    val lap1SplitsMs: IntArray,
    val lap2SplitsMs: IntArray,
    val lap1SectorsWon: Int,
    val lap2SectorsWon: Int,
    val combinedOptimalLapMs: Int
)
