/*
 * Picks the most used cars, either by trimming an already sorted usage list or by counting raw
 * leaderboard entries into ranked share entries with percentages.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.discord.ShareMetaCarEntry
import kotlin.math.roundToInt

/**
 * Expects counts in descending order; for counts 10, 8, 5, 5, 5, 5 it returns the first five.
 */
fun selectTopMetaCars(sortedCars: List<MetaCarUsage>): List<MetaCarUsage> {
    if (sortedCars.size <= 3) return sortedCars

    val thirdCount = sortedCars[2].count

    // Keep the top three plus, up to five in total, any car tied with the third one
    return sortedCars.take(5).filterIndexed { index, car -> index < 3 || car.count == thirdCount }
}

fun calculateTopMetaCars(entries: List<DailyRaceLeaderboardEntry>, maxCars: Int = 5): Pair<Int, List<ShareMetaCarEntry>> {
    if (entries.isEmpty()) return 0 to emptyList()
    val sampleEntries = entries.take(300)
    val total = sampleEntries.size
    // Blank car names are dropped unless every sampled name is blank, yet percentages still divide
    // by the full sample, so 45 of 300 gives 15.
    val filteredEntries = sampleEntries.filter { it.carName.isNotBlank() }.ifEmpty { sampleEntries }
    // Cars with equal counts keep their first-seen group order, because the descending sort that
    // follows is stable.
    val topCars = filteredEntries.groupBy { it.carName }
        .map { (carName, carEntries) ->
            val first = carEntries.first()
            val count = carEntries.size
            val pct = if (total > 0) (count.toDouble() / total * 100.0).roundToInt() else 0
            ShareMetaCarEntry(
                rank = 0,
                carName = carName,
                makerName = first.makerName,
                count = count,
                percentage = pct,
            )
        }
        .sortedByDescending { it.count }
        .take(maxCars)
        .mapIndexed { index, item -> item.copy(rank = index + 1) }
    return total to topCars
}
