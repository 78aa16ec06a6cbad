/*
 * Turns the game's leaderboard rows into display entries and loads one page of a time trial's
 * board into Compose state. Each row gets its formatted time, its gap and percentage against P1's
 * time, and its car details from the local car table. P1's time comes from the page itself on page
 * 0, and otherwise from page 0 of the cache or of the live board. loadRanksPage reads the cache or
 * the live board and saves live results. It then writes the page, its source label and timestamp
 * into the state holders the caller passes in, and on page 0 also the top score and the top 10.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.CarInfoDao
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.CoroutineScope

/** The gap to P1 as "+1.234 s" ("-" for P1), and the time as a share of P1's ("100.00%"). */
private fun gapAndPercentage(scoreMs: Long, p1Ms: Long): Pair<String, String> {
    // A zero or negative time on either side, such as an unknown P1 passed as 0, yields two empty
    // strings, so the row shows no gap and no percentage.
    if (p1Ms <= 0L || scoreMs <= 0L) return "" to ""
    // Only a slower time gets a signed gap; an equal or faster time gives "-". Example: 91,234 ms
    // against 90,000 ms is 1,234 ms, shown as "+1.234 s".
    val gap = if (scoreMs > p1Ms) "+%.3f s".format((scoreMs - p1Ms) / 1000.0) else "-"
    // Continuing the example: 91,234 / 90,000 × 100 = 101.371…, shown as "101.37%"; P1 itself
    // always shows "100.00%".
    return gap to "%.2f%%".format(scoreMs.toDouble() / p1Ms * 100.0)
}

/**
 * Builds one board row from a game row. The car is read from carDao only for a positive car code.
 * Its name falls back to "Car #<id>" when that code is not in the table, or to "Time Trial Car"
 * when there is no code. Missing user fields and update time become empty strings.
 */
internal suspend fun SonyAuthService.RankingEntry.toTimeTrialEntry(p1Ms: Long, carDao: CarInfoDao): TimeTrialLeaderboardEntry {
    val carId = ranking_stats?.car_code ?: 0
    val car = if (carId > 0) carDao.getCarById(carId) else null
    val (gap, pct) = gapAndPercentage(score, p1Ms)
    return TimeTrialLeaderboardEntry(
        display_rank, user?.nick_name ?: "", user?.np_online_id ?: "", user?.country_code ?: "", formatScoreMs(score), gap,
        carId, car?.name ?: if (carId > 0) "Car #$carId" else "Time Trial Car", car?.makerName ?: "", car?.countryName ?: "",
        pct, registeredDate = update_time ?: ""
    )
}

/**
 * Reuses the time trial mapping, so both boards share the gap, the percentage and the car lookup.
 * The only difference is that a row without a car code is named "Sport Car" instead of "Time Trial
 * Car".
 */
internal suspend fun SonyAuthService.RankingEntry.toDailyRaceEntry(p1Ms: Long, carDao: CarInfoDao): DailyRaceLeaderboardEntry =
    toTimeTrialEntry(p1Ms, carDao).let {
        DailyRaceLeaderboardEntry(
            it.rank, it.nickname, it.npOnlineId, it.countryCode, it.timeStr, it.gapStr, it.carId,
            if (it.carId > 0) it.carName else "Sport Car", it.makerName, it.countryName, it.percentageStr,
            registeredDate = it.registeredDate
        )
    }

/** P1's time on a board: from the page read now when it is page 0, else the cached or live page 0. */
internal suspend fun boardP1Ms(sonyAuthService: SonyAuthService, boardId: String, page: Int, rows: List<SonyAuthService.RankingEntry>): Long =
    if (page == 0) rows.firstOrNull()?.score ?: 0L
    else GtSportCacheManager.loadTimeTrialRanks(boardId, 0, true)?.entries?.firstOrNull()?.let { parseLapTimeToMs(it.timeStr) }
        ?: sonyAuthService.fetchLiveLeaderboard(boardId, 0, false)?.firstOrNull()?.score ?: 0L

/**
 * Shows one page of a time trial's board in the selected trial: the cached page while it is fresh
 * (a refresh skips it), else the live one, which is then cached; an older cached page stands in
 * when the game can't be read. Page 0 also sets P1's time and the top 10.
 */
internal suspend fun loadRanksPage(
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService,
    timeTrials: MutableState<List<TimeTrialSpec>>,
    selectedTtId: MutableState<String>,
    pendingDriverRankToSelect: MutableState<Int?>,
    isFromCache: MutableState<Boolean>,
    cacheSourceLabel: MutableState<String?>,
    cacheTimestamp: MutableState<Long?>,
    isFetchingPage: MutableState<Boolean>,
    topScoreValue: MutableState<Long?>,
    cachedTop10: MutableState<List<TimeTrialLeaderboardEntry>?>,
    refreshNoticeMessage: MutableState<String?>,
    refreshErrorMessage: MutableState<String?>,
    boardId: String,
    page: Int,
    isRefresh: Boolean
) {
    // Raised for the whole call and lowered in finally, so the spinner stops even when an
    // exception escapes. There is no catch here, so such an exception still reaches the caller.
    isFetchingPage.value = true
    // Cleared first, so the check before the refresh notice sees only an error set by this call.
    refreshErrorMessage.value = null
    try {
        // A refresh goes straight to the live board. The false flag asks for a page that is still
        // fresh. cached stays a var because the failure path below replaces it with an older copy.
        var cached = if (isRefresh) null else GtSportCacheManager.loadTimeTrialRanks(boardId, page, false)
        val entries = cached?.entries ?: run {
            val rows = sonyAuthService.fetchLiveLeaderboard(boardId, page)
            // Null means the live read failed. An empty list is a real empty page, and it is
            // mapped and cached like any other page.
            if (rows == null) {
                // The true flag accepts a cached page even after it has expired.
                cached = GtSportCacheManager.loadTimeTrialRanks(boardId, page, true)
                // With no stale page there is nothing to show. On a refresh the error is set even
                // when a stale page exists, and that also suppresses the "Leaderboard refreshed."
                // notice at the end.
                if (cached == null || isRefresh) refreshErrorMessage.value = "The leaderboard could not be loaded. Check your game session."
                // Leaves only the run block. The rest of the function still runs with the stale
                // rows or with an empty list.
                return@run cached?.entries ?: emptyList()
            }
            // Needed before mapping, because every row's gap and percentage are measured against
            // it.
            val p1Ms = boardP1Ms(sonyAuthService, boardId, page, rows)
            val carDao = getAppDatabase().carInfoDao()
            // Each row is mapped with its own car lookup. The finished page is then saved to the
            // cache and becomes entries.
            rows.map { it.toTimeTrialEntry(p1Ms, carDao) }.also { GtSportCacheManager.saveTimeTrialRanks(boardId, page, it) }
        }
        // True for a fresh cached page and for a stale fallback. False after a live read, and also
        // after a failed read that had no stale page.
        isFromCache.value = cached != null
        cacheTimestamp.value = cached?.timestamp ?: getCurrentTimeMillis()
        cacheSourceLabel.value = cached?.let { "Cached · ${GtSportCacheManager.formatCacheAge(it.timestamp)}" } ?: "Live (Sony)"
        // Only page 0 updates the top score and the top 10. Later pages, and an empty page 0,
        // leave the earlier values in place.
        if (page == 0 && entries.isNotEmpty()) {
            // Parsed back from the formatted time string rather than taken from the raw score, so
            // cached and live pages feed it the same way.
            topScoreValue.value = parseLapTimeToMs(entries.first().timeStr)
            cachedTop10.value = entries.take(10)
        }
        // Replaces the leaderboard of the trial whose id is selected when the load finishes. All
        // other trials keep their lists.
        timeTrials.value = timeTrials.value.map { if (it.id == selectedTtId.value) it.copy(leaderboard = entries) else it }
        // A pending rank survives only if it is on this page. Example: rank 57 stays pending when
        // the page holds ranks 51 to 100, and is cleared otherwise.
        if (pendingDriverRankToSelect.value != null && entries.none { it.rank == pendingDriverRankToSelect.value }) {
            pendingDriverRankToSelect.value = null
        }
        // Set only on a refresh that raised no error, so a failed refresh shows the error instead.
        if (isRefresh && refreshErrorMessage.value == null) refreshNoticeMessage.value = "Leaderboard refreshed."
    } finally {
        // Runs on every exit, including the early return from the failure path and any exception.
        isFetchingPage.value = false
    }
}
