package com.garnonex.pitcrewhub.telemetry.view.stint

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup

/**
 * Formats a pit duration in high-resolution format (e.g. "1:32.145" or "32.145s").
 */
fun formatPitTimeDuration(ms: Long): String {
    // Zero and negative durations both show as "0.000s". Example: 92145 ms gives "1:32.145".
    if (ms <= 0) return "0.000s"
    val totalSeconds = ms / 1000L
    val millis = ms % 1000L
    val mins = totalSeconds / 60
    val secs = totalSeconds % 60
    return if (mins > 0) {
        "$mins:${secs.toString().padStart(2, '0')}.${millis.toString().padStart(3, '0')}"
    } else {
        "$secs.${millis.toString().padStart(3, '0')}s"
    }
}

/**
 * Formats a pit time loss compactly (e.g. "+1.2s", "+1:05.3").
 * Rounds to tenths.
 */
fun formatCompactPitLoss(ms: Long): String {
    if (ms <= 0) return ""
    // Adding 50 rounds half up: 1249 ms gives 12 tenths, "+1.2s"; 65250 ms gives 653 tenths,
    // "+1:05.3".
    val tenthsTotal = (ms + 50) / 100L // round to nearest tenth of a second
    val secondsTotal = tenthsTotal / 10L
    val tenths = tenthsTotal % 10L
    val mins = secondsTotal / 60
    val secs = secondsTotal % 60
    return if (mins > 0) {
        "+$mins:${secs.toString().padStart(2, '0')}.$tenths"
    } else {
        "+$secs.${tenths}s"
    }
}

/**
 * Calculates paces and pit losses for a single stint.
 */
fun calculateSingleStintPace(
    laps: List<SavedLapEntity>,
    hasPitOut: Boolean,
    hasPitIn: Boolean,
    fallbackCleanAvgMs: Long = 0L
): StintPaceStats {
    // An empty stint reports zeros but keeps the pit flags it was given.
    if (laps.isEmpty()) {
        return StintPaceStats(
            totalTimeMs = 0L,
            grossAvgMs = 0,
            netAvgMs = 0,
            pitOutExtraMs = 0L,
            pitInExtraMs = 0L,
            totalPitExtraMs = 0L,
            hasPitOut = hasPitOut,
            hasPitIn = hasPitIn,
            cleanLapCount = 0
        )
    }
    val sortedLaps = laps.sortedBy { it.date }
    val totalTimeMs = sortedLaps.sumOf { it.lapTimeMillis.toLong() }
    // Integer division truncates, for example 3 laps totalling 100001 ms give 33333.
    val grossAvgMs = (totalTimeMs / sortedLaps.size).toInt()

    val pitOutLap = if (hasPitOut) sortedLaps.first() else null
    // Pit-in needs a lap beyond the pit-out lap, so a one-lap stint flagged both ways counts only
    // its pit-out lap.
    val pitInLap = if (hasPitIn && sortedLaps.size > (if (hasPitOut) 1 else 0)) sortedLaps.last() else null

    // Clean laps exclude pit-out and pit-in laps
    val cleanLaps = sortedLaps.filter { lap ->
        (pitOutLap == null || lap.id != pitOutLap.id) && (pitInLap == null || lap.id != pitInLap.id)
    }

    // Baseline clean lap average (fall back to provided session fallback average if no clean laps exist, or 0)
    val baselineCleanAvgMs = if (cleanLaps.isNotEmpty()) {
        cleanLaps.sumOf { it.lapTimeMillis.toLong() } / cleanLaps.size
    } else {
        fallbackCleanAvgMs
    }

    // With no baseline there is no pit extra. A pit lap faster than the baseline adds zero, never
    // a negative value.
    val pitOutExtraMs = if (pitOutLap != null && baselineCleanAvgMs > 0) {
        maxOf(0L, pitOutLap.lapTimeMillis - baselineCleanAvgMs)
    } else {
        0L
    }

    val pitInExtraMs = if (pitInLap != null && baselineCleanAvgMs > 0) {
        maxOf(0L, pitInLap.lapTimeMillis - baselineCleanAvgMs)
    } else {
        0L
    }

    val totalPitExtraMs = pitOutExtraMs + pitInExtraMs
    val netTotalMs = maxOf(0L, totalTimeMs - totalPitExtraMs)
    // Divides by every lap, pit laps included, so the net pace still spreads over the whole stint.
    val netAvgMs = (netTotalMs / sortedLaps.size).toInt()

    return StintPaceStats(
        totalTimeMs = totalTimeMs,
        grossAvgMs = grossAvgMs,
        netAvgMs = netAvgMs,
        pitOutExtraMs = pitOutExtraMs,
        pitInExtraMs = pitInExtraMs,
        totalPitExtraMs = totalPitExtraMs,
        hasPitOut = hasPitOut,
        hasPitIn = hasPitIn,
        cleanLapCount = cleanLaps.size
    )
}

/**
 * Computes per-stint stats for quali and race stints, and consolidated totals
 * for the race stints, treating transitions between stints as pit-out/pit-in laps.
 */
fun calculateRaceConsolidation(
    orderedStints: List<SavedStintGroup>
): RaceConsolidationStats {
    val qualiStints = orderedStints.filter { it.stintRole == "QUALI" }
    // Any role other than exactly "QUALI" counts as a race stint.
    val raceStints = orderedStints.filter { it.stintRole != "QUALI" }

    // Helper to compute session-wide baseline clean lap average (excludes pit-out/pit-in laps of its group)
    fun computeSessionFallbackCleanAvg(stints: List<SavedStintGroup>, isQualiGroup: Boolean): Long {
        val cleanLaps = mutableListOf<Long>()
        stints.forEachIndexed { idx, stint ->
            val sorted = stint.laps.sortedBy { it.date }
            if (sorted.isEmpty()) return@forEachIndexed
            val hasPitOut = if (isQualiGroup) {
                // Same quali pit-out rule as the per-stint loop below.
                idx > 0 || (sorted.size >= 2 && sorted.first().lapNumber == 1)
            } else {
                idx > 0
            }
            val hasPitIn = idx < stints.size - 1
            val startIdx = if (hasPitOut) 1 else 0
            // Mirrors the pit-in rule in calculateSingleStintPace, so the fallback baseline uses
            // the same clean laps the stints would.
            val endIdx = if (hasPitIn && sorted.size > startIdx) sorted.size - 1 else sorted.size
            for (i in startIdx until endIdx) {
                cleanLaps.add(sorted[i].lapTimeMillis.toLong())
            }
        }
        // Integer average, truncated; 0 when the group has no clean laps.
        return if (cleanLaps.isNotEmpty()) cleanLaps.sum() / cleanLaps.size else 0L
    }

    val raceFallbackCleanAvgMs = computeSessionFallbackCleanAvg(raceStints, false)
    val qualiFallbackCleanAvgMs = computeSessionFallbackCleanAvg(qualiStints, true)

    val stintStatsById = mutableMapOf<String, StintPaceStats>()

    // 1. Calculate individual Quali stints
    qualiStints.forEachIndexed { idx, stint ->
        val sorted = stint.laps.sortedBy { it.date }
        // Pit-Out rule for Quali:
        // 1. Every stint after the first begins with a Pit-Out lap (idx > 0).
        // 2. The first stint begins with a Pit-Out lap when it has at least two laps
        //    and its first lap has lapNumber == 1.
        val hasPitOut = (idx > 0) || (sorted.size >= 2 && sorted.first().lapNumber == 1)
        // A Pit-In lap exists if there are subsequent stints.
        val hasPitIn = idx < qualiStints.size - 1
        
        val stats = calculateSingleStintPace(sorted, hasPitOut, hasPitIn, qualiFallbackCleanAvgMs)
        // A later stint with the same stintId replaces the earlier entry.
        stintStatsById[stint.stintId] = stats
    }

    // 2. Calculate individual Race stints
    var totalRacePitTimeMs = 0L
    raceStints.forEachIndexed { idx, stint ->
        // Every stint (other than the first one of the race) begins with a Pit Out
        val hasPitOut = idx > 0
        // Every stint (other than the last one) ends with a Pit In (pit stop)
        val hasPitIn = idx < raceStints.size - 1

        val stats = calculateSingleStintPace(
            laps = stint.laps,
            hasPitOut = hasPitOut,
            hasPitIn = hasPitIn,
            fallbackCleanAvgMs = raceFallbackCleanAvgMs
        )
        // Race stats replace a quali entry that has the same stintId.
        stintStatsById[stint.stintId] = stats
        totalRacePitTimeMs += stats.totalPitExtraMs
    }

    // 3. Cumulative Consolidation for the Race phase only
    val raceLaps = raceStints.flatMap { it.laps }
    val totalRaceTimeMs = raceLaps.sumOf { it.lapTimeMillis.toLong() }
    val grossAvgPaceMs = if (raceLaps.isNotEmpty()) (totalRaceTimeMs / raceLaps.size).toInt() else 0
    // Clamped so pit extras larger than the total never give a negative pace.
    val netAvgPaceMs = if (raceLaps.isNotEmpty()) ((totalRaceTimeMs - totalRacePitTimeMs).coerceAtLeast(0L) / raceLaps.size).toInt() else 0
    
    // Best race lap counts laps from lap 2 on (or time-trial laps); otherwise any race lap
    val eligibleBestLaps = raceLaps.filter { it.lapNumber >= 2 || it.isTimeTrial }
    val bestRaceLapMs = if (eligibleBestLaps.isNotEmpty()) {
        eligibleBestLaps.minOf { it.lapTimeMillis }
    } else {
        // Lap 1 counts only when no lap qualifies above; 0 when there are no race laps.
        if (raceLaps.isNotEmpty()) raceLaps.minOf { it.lapTimeMillis } else 0
    }

    return RaceConsolidationStats(
        totalRaceLaps = raceLaps.size,
        totalRaceTimeMs = totalRaceTimeMs,
        totalPitTimeMs = totalRacePitTimeMs,
        grossAvgPaceMs = grossAvgPaceMs,
        netAvgPaceMs = netAvgPaceMs,
        bestRaceLapMs = bestRaceLapMs,
        stintStatsById = stintStatsById
    )
}
