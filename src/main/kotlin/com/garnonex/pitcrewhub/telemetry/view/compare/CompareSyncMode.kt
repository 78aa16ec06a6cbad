package com.garnonex.pitcrewhub.telemetry.view.compare

/**
 * Selects which axis two compared laps are aligned on.
 */
enum class CompareSyncMode {
    /**
     * Align laps by time.
     */
    TIME,

    /**
     * Align laps by position around the track.
     */
    TRACK_POSITION
}
