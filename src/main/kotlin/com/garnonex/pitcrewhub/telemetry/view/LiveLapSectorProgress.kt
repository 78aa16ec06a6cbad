package com.garnonex.pitcrewhub.telemetry.view

/**
 * Records live sector durations by watching [lapDistanceMeters] cross evenly spaced fractions of the
 * circuit length. A boundary's crossing time is the lap time of the first sample seen past it.
 */
internal class LiveLapSectorProgress(val sectorCount: Int = 16) {
    private var trackedLapNumber:  Int = -1
    private var trackedStintIndex: Int = -1

    // boundaryCrossMs[k] = lap time at which `dist` crossed k * circuit/N within the current lap.
    // Index 0 = lap start (set to 0 on reset). -1 = not yet seen.
    private val boundaryCrossMs = IntArray(sectorCount + 1) { -1 }
    val recordedSectorMs = IntArray(sectorCount) { -1 }

    fun reset(lapNumber: Int, stintIndex: Int) {
        trackedLapNumber  = lapNumber
        trackedStintIndex = stintIndex
        boundaryCrossMs.fill(-1)
        boundaryCrossMs[0] = 0
        recordedSectorMs.fill(-1)
    }

    /**
     * Records any boundary crossings observed by this sample and returns the live car sector index.
     *
     * @return the live car sector index implied by [lapDistanceMeters], or `-1` when the sample is ignored.
     */
    fun onProgress(
        lapNumber: Int,
        stintIndex: Int,
        lapDistanceMeters: Float,
        lapTimeMs: Int,
        circuitLengthMeters: Float,
    ): Int {
        val isoLap     = lapNumber == trackedLapNumber && stintIndex == trackedStintIndex
        val crossedLap = lapDistanceMeters < 15f &&
            lapTimeMs                < 1500

        // The reset happens when the lap number or the stint index differs from the tracked
        // ones, or when the sample shows the car starting the lap again.
        if (!isoLap || crossedLap) reset(lapNumber, stintIndex)

        // Circuits shorter than 800 m and negative distances give -1, after any reset above has
        // been applied.
        if (circuitLengthMeters < 800f || lapDistanceMeters < 0f) return -1

        // Capping below 1 keeps the index under sectorCount. For example, 1250 m on a 5000 m
        // circuit with 16 sectors gives 0.25, which is index 4.
        val frac       = (lapDistanceMeters / circuitLengthMeters).coerceIn(0f, 0.9999f)
        val currentIdx = (frac * sectorCount).toInt().coerceIn(0, sectorCount - 1)

        // Backfill any boundary the car has now passed.
        for (b in 1..currentIdx) {
            if (boundaryCrossMs[b] < 0) {
                boundaryCrossMs[b] = lapTimeMs
                val prev = boundaryCrossMs[b - 1]
                // If one sample jumps past several boundaries, they all get the same time, so only
                // the first of them gets a duration.
                if (prev >= 0 && lapTimeMs > prev) {
                    recordedSectorMs[b - 1] = lapTimeMs - prev
                }
            }
        }
        return currentIdx
    }
}
