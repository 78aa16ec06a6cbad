/*
 * Picks the three daily race events that follow a weekly anchor's time trial event and builds a
 * spec for each. It first tries ids already known from existing specs, fetching their parameters
 * concurrently. If that does not give three results, it scans the id range in batches of four. It
 * returns an empty list whenever three races cannot be found.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getFormattedDateString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

internal suspend fun CoroutineScope.resolveDailyRacesForAnchor(
    anchor: EventDiscoveryService.WeeklyDailyAnchor,
    knownSpecsByBoardId: Map<String, DailyRaceSpec>,
    sonyAuthService: SonyAuthService
): List<DailyRaceSpec> {
    val ttEventId = anchor.ttEventId
    
    val lowerBound = ttEventId + 1
    // The scan stops before the anchor's upper bound and goes at most 70 ids past the time trial:
    // with ttEventId 1000 and upperBoundEventId 1050 the range is 1001..1049, and with an upper
    // bound of 2000 it is 1001..1070.
    val upperBound = minOf(anchor.upperBoundEventId - 1, ttEventId + 70)

    if (lowerBound > upperBound) return emptyList()

    val knownEventIds = knownSpecsByBoardId.values.mapNotNull { spec ->
        extractDailyRaceNumericId(spec)
    }.filter { it in lowerBound..upperBound }.distinct().sorted()

    val foundCandidates = mutableListOf<Pair<Int, JsonObject>>()

    // Known ids are used only when exactly three fall in range, and only if all three fetches
    // return a result.
    if (knownEventIds.size == 3) {
        val results = knownEventIds.map { id ->
            async { DailyRaceParamsFetcher(sonyAuthService, id)() }
        }.mapNotNull { it.await() }
        
        if (results.size == 3) {
            foundCandidates.addAll(results)
        }
    }

    if (foundCandidates.size < 3) {
        foundCandidates.clear()
        val idsToScan = (lowerBound..upperBound).toList()
        
        // Scan the id range in batches of four until three races are found.
        for (chunk in idsToScan.chunked(4)) {
            val results = chunk.map { id ->
                async { fetchDailyRaceCandidate(sonyAuthService, id) }
            }.mapNotNull { it.await() }
            
            // A batch can hold more matches than are needed, so only the first three in ascending
            // id order are kept.
            for (match in results) {
                if (foundCandidates.size < 3) foundCandidates.add(match)
            }
            if (foundCandidates.size >= 3) break
        }
    }

    if (foundCandidates.size < 3) return emptyList()

    // The date range text is filled in only when both bounds are set, keeping the part of each
    // formatted date before the first space.
    val weeklyDateRange = if (anchor.dailyStartSec > 0 && anchor.dailyEndSec > 0) {
        val startStr = getFormattedDateString(anchor.dailyStartSec * 1000).substringBefore(" ")
        val endStr = getFormattedDateString(anchor.dailyEndSec * 1000).substringBefore(" ")
        "$startStr to $endStr"
    } else ""

    val letters = listOf("A", "B", "C")
    // Letters follow list order, so the lowest id becomes A.
    return foundCandidates.take(3).mapIndexed { index, (id, paramObj) ->
        val letter = letters[index]
        // The rebuilt board id picks up any existing spec for this id to pass to the builder.
        val boardId = "p_rt_10$id" + "_001"
        val existing = knownSpecsByBoardId[boardId]
        
        EventDiscoveryService.buildDailyRaceSpecFromSonyParameter(
            id,
            letter,
            paramObj,
            anchor.dailyStartSec,
            anchor.dailyEndSec,
            weeklyDateRange,
            anchor.isFuture,
            existing
        )
    }
}
