package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString

// Builds the trend points for the DR card: it sorts the history, filters it to the
// selected range, and adds today's point.
private fun filterTrendEntries(
    history: List<SonyAuthService.StatEntry>,
    currentPreciseDr: Int,
    range: String
): List<Pair<String, Int>> {
    // Entries on the same date are ordered by ascending precise DR, so a day's highest value comes
    // last.
    val sortedHistory = history.sortedWith(compareBy({ it.date }, { calculatePreciseDrValue(it.driver_rating, it.dr_point_ratio) }))
    val now = getCurrentTimeMillis()
    val todayStr = getFormattedDateString(now)

    val filteredHistory = when (range) {
        "7d" -> {
            // 7 days is 604,800,000 ms.
            val week = now - (7L * 24 * 60 * 60 * 1000)
            val weekAgo = getFormattedDateString(week)
            // This is a string comparison, so entries dated on the cutoff day are kept.
            sortedHistory.filter { it.date >= weekAgo }
        }
        "30d" -> {
            val month = now - (30L * 24 * 60 * 60 * 1000)
            val monthAgo = getFormattedDateString(month)
            sortedHistory.filter { it.date >= monthAgo }
        }
        else -> sortedHistory
    }

    val trendEntries = mutableListOf<Pair<String, Int>>()
    filteredHistory.forEach { entry ->
        val value = calculatePreciseDrValue(entry.driver_rating, entry.dr_point_ratio)
        val label = if (entry.date.length >= 10) {
            entry.date.substring(5, 7) + "/" + entry.date.substring(8, 10)
        } else {
            entry.date
        }
        trendEntries.add(label to value)
    }

    // A current DR of zero or less adds no point for today.
    if (currentPreciseDr > 0) {
        val todayLabel = if (todayStr.length >= 10) {
            todayStr.substring(5, 7) + "/" + todayStr.substring(8, 10)
        } else {
            "Today"
        }

        val todayPoints = trendEntries.filter { pair -> pair.first == todayLabel }
        if (todayPoints.isEmpty()) {
            trendEntries.add(todayLabel to currentPreciseDr)
        } else if (todayPoints.size == 1) {
            val existingValue = todayPoints.first().second
            // A single matching point with the same value is not added again.
            if (existingValue != currentPreciseDr) {
                trendEntries.add(todayLabel to currentPreciseDr)
            }
        } else {
            // With two or more points already labelled today, the last entry is replaced instead
            // of appended, so the list does not grow.
            trendEntries[trendEntries.size - 1] = todayLabel to currentPreciseDr
        }
    }

    return trendEntries
}
