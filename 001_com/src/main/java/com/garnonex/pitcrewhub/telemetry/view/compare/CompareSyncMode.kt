package com.garnonex.pitcrewhub.telemetry.view.compare

/**
 * Selects how samples from two laps are aligned for comparison.
 */
enum class CompareSyncMode {
    TIME,           // Sync by time
    TRACK_POSITION  // Sync by car position on track
}
