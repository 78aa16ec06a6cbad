/*
 * Holds the observable state of a driver-rating card and fills it from the local database, a
 * backend and a live stats refresh. loadInitial shows the cached database profile first and then
 * adds backend history to it. refresh tries a live refresh under a timeout and then a backend
 * profile. It may raise a token-expired notice, and unless one of those steps returned early it
 * ends by re-running the database/backend load. Every path passes history through
 * buildCombinedHistoricalEntries, which reduces each date to a FIRST entry and an optional LAST
 * entry, and then through computeDrDelta for the daily change.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyAuthTargetTab
import com.garnonex.pitcrewhub.data.PlayerStatsHistoryEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString
import com.garnonex.pitcrewhub.gtstats.computeDailyDrChange
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillis
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * All loads run in the given scope. With both services null the active id is null, so the card can
 * still show the latest cached profile of any driver. With a null onUpdateCredentials,
 * requestTokenUpdate only closes the notice.
 */
@Stable
class DrTelemetryCardState(
    private val scope: CoroutineScope,
    private val sonyAuthService: SonyAuthService?,
    private val driverService: DriverManagementService?,
    private val onUpdateCredentials: ((SonyAuthTargetTab) -> Unit)?
) {
    /**
     * Replaced as a whole through copy, so each update is one state write, and fields not named in
     * a copy keep their earlier values.
     */
    var stats by mutableStateOf(DrTelemetryStats())
        internal set

    /**
     * Read by refresh as a guard so that taps during a running refresh are ignored.
     */
    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * A non-null value means the notice is shown. Only performRefresh sets it, when the session is
     * not valid and there is no access token.
     */
    var tokenExpiredDialog by mutableStateOf<DrTokenNoticeDialogState?>(null)
        private set

    fun dismissTokenExpiredDialog() {
        tokenExpiredDialog = null
    }

    /**
     * Clears the notice before invoking the callback, so the dialog closes even when no callback
     * was supplied.
     */
    fun requestTokenUpdate() {
        tokenExpiredDialog = null
        val targetTab = if (isMobilePlatform()) {
            SonyAuthTargetTab.JSON_PAYLOAD
        } else {
            SonyAuthTargetTab.COOKIE
        }
        onUpdateCredentials?.invoke(targetTab)
    }

    /**
     * Runs in the background. Failures inside the load are caught and logged there, so the
     * launched coroutine does not end with an exception.
     */
    fun loadInitial() {
        scope.launch {
            loadFromDbAndBackend()
        }
    }

    /**
     * The flag is cleared in finally, so a refresh that throws or is cancelled still allows the
     * next refresh.
     */
    fun refresh() {
        if (isRefreshing) return
        scope.launch {
            isRefreshing = true
            try {
                performRefresh()
            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * The driver service's active id takes precedence, and the auth service's user id is only a
     * fallback. The result is null when neither gives one.
     */
    private suspend fun getActiveDriverId(): String? {
        if (driverService != null) {
            val activeId = driverService.getActiveDriverId()
            if (activeId != null) return activeId
        }
        return sonyAuthService?.getUserId()
    }

    private suspend fun loadFromDbAndBackend() {
        try {
            val activeId = getActiveDriverId()
            val db = getAppDatabase()
            val dao = db.playerStatsDao()

            // With an id, the profile is looked up by user id and then by npOnlineId. Without an
            // id, the most recent profile is used whatever driver it belongs to.
            val latestDbStat = if (!activeId.isNullOrBlank()) {
                dao.getProfileByUserId(activeId) ?: dao.getProfileByNpOnlineId(activeId)
            } else {
                dao.getLatestProfile()
            }
            // Chooses the key for history. A non-blank npOnlineId wins. A blank npOnlineId falls
            // back to the nickname, or to userId if the nickname is blank. A null npOnlineId or a
            // missing row falls to activeId, then to "". Example: npOnlineId "" and nickname "Ace"
            // give "Ace".
            val npIdToQuery = latestDbStat?.npOnlineId?.let {
                if (it.isNotBlank()) it
                else if (latestDbStat.nickname.isNullOrBlank()) latestDbStat.userId else latestDbStat.nickname
            } ?: activeId ?: ""
            // A blank key skips the query, and a failing query gives an empty list, so the card
            // still renders without local history.
            val localDbHistory = if (npIdToQuery.isBlank()) emptyList() else {
                try {
                    dao.getAllHistory(npIdToQuery)
                } catch (e: Exception) {
                    emptyList()
                }
            }

            // Today's date is stamped on the synthesized LAST entry, so the merge treats it as
            // today's live value.
            val todayDateStr = getFormattedDateString(getCurrentTimeMillis())

            if (latestDbStat != null) {
                // Missing points are clamped at zero. With a target of 10000, a precise value of
                // 9650 gives 350, while 10200 gives 0.
                val preciseDr = calculatePreciseDrValue(latestDbStat.driverRating, latestDbStat.drPointRatio)
                val nextTarget = getNextRankTargetPoints(latestDbStat.driverRating)
                val missingPoints = if (nextTarget > preciseDr) nextTarget - preciseDr else 0

                // Built from the current profile and tagged LAST; the merge compares it with the
                // day's FIRST entry to decide whether both are kept.
                val mappedLastAsciiEntry = SonyAuthService.StatEntry(
                    date = todayDateStr,
                    driver_rating = latestDbStat.driverRating,
                    dr_point_ratio = latestDbStat.drPointRatio,
                    safety_rating = latestDbStat.sportsmanshipRating,
                    race_count = latestDbStat.raceCount,
                    entry_type = "LAST"
                )

                // Local-first render: show DB-cached numbers immediately without waiting on backend history.
                val initialCombined = buildCombinedHistoricalEntries(
                    backendHistory = emptyList(),
                    localDbHistory = localDbHistory,
                    sonyHistory = emptyList(),
                    todayLiveEntry = mappedLastAsciiEntry
                )

                // A blank or null nickname shows "Driver". A timestamp of zero or less counts as
                // missing and is replaced by the current time.
                val driverName = latestDbStat.nickname?.takeIf { it.isNotBlank() } ?: "Driver"
                val localTimestamp = if (latestDbStat.timestampUtc > 0L) latestDbStat.timestampUtc else getCurrentTimeMillis()
                val (initialChange, initialIsToday) = computeDrDelta(initialCombined, preciseDr)

                // First state write, labelled "Cached", made before any network call so the card
                // shows data at once. It also clears any earlier error.
                stats = stats.copy(
                    driverName = driverName,
                    driverRating = latestDbStat.driverRating,
                    drPointRatio = latestDbStat.drPointRatio,
                    preciseDr = preciseDr,
                    nextRankTarget = nextTarget,
                    pointsMissing = missingPoints,
                    drChange = initialChange,
                    isTodayChange = initialIsToday,
                    historicalStats = initialCombined,
                    cacheSourceLabel = "Cached",
                    cacheTimestamp = localTimestamp,
                    errorMessage = null
                )

                // Enrich with backend history when a driver id and the auth service are available.
                val backendHistory = if (!activeId.isNullOrBlank() && sonyAuthService != null) {
                    // A thrown exception and a null result both become an empty list, which leaves
                    // the cached state as it is.
                    try {
                        sonyAuthService.fetchStatsHistoryFromBackend("all", activeId)
                    } catch (e: Exception) {
                        null
                    } ?: emptyList()
                } else {
                    emptyList()
                }

                // Only history, label and delta are replaced. Rating, point ratio and target still
                // come from the database row.
                if (backendHistory.isNotEmpty()) {
                    val finalCombined = buildCombinedHistoricalEntries(
                        backendHistory = backendHistory,
                        localDbHistory = localDbHistory,
                        sonyHistory = emptyList(),
                        todayLiveEntry = mappedLastAsciiEntry
                    )
                    val (finalChange, finalIsToday) = computeDrDelta(finalCombined, preciseDr)
                    stats = stats.copy(
                        historicalStats = finalCombined,
                        cacheSourceLabel = "Cloud Synced",
                        drChange = finalChange,
                        isTodayChange = finalIsToday
                    )
                }
            } else if (sonyAuthService != null && !activeId.isNullOrBlank()) {
                // No local row: try backend only.
                try {
                    // Profile and history are fetched in sequence. A failure in either is
                    // swallowed by the catch below, and a null profile writes nothing.
                    val backendProfile = sonyAuthService.fetchProfileFromBackend(activeId)
                    val backendHistory = sonyAuthService.fetchStatsHistoryFromBackend("all", activeId)
                    if (backendProfile != null) {
                        val currentPreciseDr = calculatePreciseDrValue(backendProfile.driverRating, backendProfile.drPointRatio)
                        val nextTarget = getNextRankTargetPoints(backendProfile.driverRating)
                        val missingPoints = if (nextTarget > currentPreciseDr) nextTarget - currentPreciseDr else 0
                        val mappedLastAsciiEntry = SonyAuthService.StatEntry(
                            date = todayDateStr,
                            driver_rating = backendProfile.driverRating,
                            dr_point_ratio = backendProfile.drPointRatio,
                            safety_rating = backendProfile.sportsmanshipRating,
                            race_count = backendProfile.raceCount,
                            entry_type = "LAST"
                        )
                        val finalCombined = buildCombinedHistoricalEntries(
                            backendHistory = backendHistory,
                            localDbHistory = localDbHistory,
                            sonyHistory = emptyList(),
                            todayLiveEntry = mappedLastAsciiEntry
                        )
                        val (finalChange, finalIsToday) = computeDrDelta(finalCombined, currentPreciseDr)
                        // A backend update time of zero or less is treated as missing, and the
                        // current time is shown instead.
                        val backendUpdatedAtMillis = backendProfile.effectiveUpdatedAtMillis
                        val latestTelemetryTimestamp = if (backendUpdatedAtMillis > 0L) backendUpdatedAtMillis else getCurrentTimeMillis()
                        val displayName = backendProfile.nickname?.takeIf { it.isNotBlank() } ?: "Driver"
                        stats = stats.copy(
                            driverName = displayName,
                            driverRating = backendProfile.driverRating,
                            drPointRatio = backendProfile.drPointRatio,
                            preciseDr = currentPreciseDr,
                            nextRankTarget = nextTarget,
                            pointsMissing = missingPoints,
                            drChange = finalChange,
                            isTodayChange = finalIsToday,
                            historicalStats = finalCombined,
                            cacheSourceLabel = "Cloud Synced",
                            cacheTimestamp = latestTelemetryTimestamp,
                            errorMessage = null
                        )
                    }
                } catch (e: Exception) {
                    // Backend failures leave the current stats unchanged.
                }
            }
        } catch (e: Exception) {
            // Any failure in the load, including database access, is only logged, and the card
            // keeps its previous stats.
            println("DrTelemetryCardState loadFromDbAndBackend error: ${e.message}")
        }
    }

    /**
     * Tries, in order, a live refresh, a backend profile and a reload from the database. A
     * successful step returns early, and the reload runs only when the earlier steps did not.
     */
    private suspend fun performRefresh() {
        val activeId = getActiveDriverId()
        // A session that is invalid while an access token still exists matches neither branch and
        // goes straight to the reload.
        if (sonyAuthService != null && !activeId.isNullOrBlank() && sonyAuthService.isDriverSessionValid(activeId)) {
            var refreshedLiveStats = false
            // The live refresh is limited to 25000 ms. On timeout the flag stays false and the
            // backend path runs instead.
            withTimeoutOrNull(25000L) {
                refreshedLiveStats = sonyAuthService.refreshLiveStats(activeId)
            }
            // On this path the method itself writes nothing to stats.
            if (refreshedLiveStats) {
                return
            }

            try {
                val backendProfile = sonyAuthService.fetchProfileFromBackend(activeId)
                val backendHistory = sonyAuthService.fetchStatsHistoryFromBackend("all", activeId)
                if (backendProfile != null) {
                    val currentPreciseDr = calculatePreciseDrValue(backendProfile.driverRating, backendProfile.drPointRatio)
                    val nextTarget = getNextRankTargetPoints(backendProfile.driverRating)
                    val missingPoints = if (nextTarget > currentPreciseDr) nextTarget - currentPreciseDr else 0

                    val dao = getAppDatabase().playerStatsDao()
                    val localDbHistory = try {
                        // Key order for local history is a non-blank npOnlineId, then a non-blank
                        // nickname, then the active id.
                        dao.getAllHistory(backendProfile.npOnlineId?.takeIf { it.isNotBlank() } ?: backendProfile.nickname?.takeIf { it.isNotBlank() } ?: activeId)
                    } catch (e: Exception) {
                        emptyList()
                    }

                    val todayDateStr = getFormattedDateString(getCurrentTimeMillis())
                    val mappedLastAsciiEntry = SonyAuthService.StatEntry(
                        date = todayDateStr,
                        driver_rating = backendProfile.driverRating,
                        dr_point_ratio = backendProfile.drPointRatio,
                        safety_rating = backendProfile.sportsmanshipRating,
                        race_count = backendProfile.raceCount,
                        entry_type = "LAST"
                    )

                    val combinedEntries = buildCombinedHistoricalEntries(
                        backendHistory = backendHistory,
                        localDbHistory = localDbHistory,
                        sonyHistory = emptyList(),
                        todayLiveEntry = mappedLastAsciiEntry
                    )

                    val (updatedChange, updatedIsToday) = computeDrDelta(combinedEntries, currentPreciseDr)

                    // Takes the newest parseable history timestamp. Unparseable strings are
                    // dropped, and with none left the value is 0.
                    val latestBackendHistoryTimestamp = backendHistory
                        .mapNotNull { it.timestamp }
                        .mapNotNull { timestampString ->
                            try { parseIsoDateTimeToEpochMillis(timestampString) } catch (e: Exception) { null }
                        }
                        .maxOrNull() ?: 0L

                    val backendUpdatedAtMillis = backendProfile.effectiveUpdatedAtMillis
                    // Precedence is the profile's update time, then the newest history time, then
                    // the current time. Example: a profile time of 0 and a history time of 1700
                    // give 1700.
                    val latestTelemetryTimestamp = if (backendUpdatedAtMillis > 0L) {
                        backendUpdatedAtMillis
                    } else if (latestBackendHistoryTimestamp > 0L) {
                        latestBackendHistoryTimestamp
                    } else {
                        getCurrentTimeMillis()
                    }
                    // Unlike the load path, a blank nickname keeps the name already shown instead
                    // of "Driver".
                    val displayName = backendProfile.nickname?.takeIf { it.isNotBlank() } ?: stats.driverName

                    stats = stats.copy(
                        driverName = displayName,
                        driverRating = backendProfile.driverRating,
                        drPointRatio = backendProfile.drPointRatio,
                        preciseDr = currentPreciseDr,
                        nextRankTarget = nextTarget,
                        pointsMissing = missingPoints,
                        drChange = updatedChange,
                        isTodayChange = updatedIsToday,
                        historicalStats = if (combinedEntries.isNotEmpty()) combinedEntries else stats.historicalStats,
                        cacheSourceLabel = "Cloud Synced",
                        cacheTimestamp = latestTelemetryTimestamp,
                        errorMessage = null
                    )
                    // Skips the final reload, so the state just written is not overwritten by the
                    // cached state.
                    return
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Logged only; control falls through to the reload below.
                println("DrTelemetryCardState backend fallback error: ${e.message}")
            }
        } else if (sonyAuthService != null && !activeId.isNullOrBlank() && sonyAuthService.getAccessToken() == null) {
            // The game session has expired: the notice offers to update the token, and the card
            // shows what is cached meanwhile.
            tokenExpiredDialog = DrTokenNoticeDialogState(
                title = "Sign-in expired",
                message = "Your game session has expired or was signed out. Update the token to refresh your driver rating.",
                isExpired = true
            )
        }
        // Reached when no session is valid, or when the live refresh failed and the backend
        // profile was null or failed. The card then falls back to cached data.
        loadFromDbAndBackend()
    }

    /**
     * Merges three history sources and an optional live entry into one list, ordered by date
     * string. Each date gets a FIRST entry and, only when the precise values differ, a LAST entry.
     */
    internal fun buildCombinedHistoricalEntries(
        backendHistory: List<SonyAuthService.BackendHistoryEntry>,
        localDbHistory: List<PlayerStatsHistoryEntity>,
        sonyHistory: List<SonyAuthService.StatEntry>,
        todayLiveEntry: SonyAuthService.StatEntry?
    ): List<SonyAuthService.StatEntry> {
        // Entries with null or blank dates are dropped before grouping. Each day keeps its own
        // entries in their original order.
        val backendMap = backendHistory.filter { !it.date.isNullOrBlank() }.groupBy { it.date }.mapValues { entry ->
            entry.value.map { historyItem: SonyAuthService.BackendHistoryEntry ->
                SonyAuthService.StatEntry(
                    date = historyItem.date,
                    driver_rating = historyItem.driverRating,
                    dr_point_ratio = historyItem.drPointRatio,
                    safety_rating = historyItem.sportsmanshipRating,
                    race_count = historyItem.raceCount,
                    entry_type = historyItem.entryType
                )
            }
        }
        val localDbMap = localDbHistory.filter { !it.date.isNullOrBlank() }.groupBy { it.date }.mapValues { entry ->
            entry.value.map { h: PlayerStatsHistoryEntity ->
                SonyAuthService.StatEntry(
                    date = h.date,
                    driver_rating = h.driver_rating,
                    dr_point_ratio = h.dr_point_ratio,
                    safety_rating = h.safety_rating,
                    race_count = h.race_count,
                    entry_type = h.entryType
                )
            }
        }
        // The third source keeps only its first entry per date, and a missing type defaults to
        // FIRST.
        val sonyMap = sonyHistory.filter { !it.date.isNullOrBlank() }.groupBy { it.date }.mapValues { entry ->
            entry.value.take(1).map { it.copy(entry_type = it.entry_type ?: "FIRST") }
        }

        val todayDateStr = todayLiveEntry?.date

        // Dates are sorted as strings, so the order is chronological only if the date format sorts
        // that way.
        val allDates = (backendMap.keys + localDbMap.keys + sonyMap.keys + listOfNotNull(todayDateStr))
            .toSet()
            .filterNotNull()
            .filter { it.isNotBlank() }
            .sorted()

        val combinedEntries = mutableListOf<SonyAuthService.StatEntry>()
        allDates.forEach { date ->
            val serverEntries = backendMap[date]
            val localEntries = localDbMap[date]
            val sEntries = sonyMap[date]
            // For one date, backend entries win over local ones, and local over the third source.
            // Entries from different sources are not mixed except for today.
            val dayEntries = if (!serverEntries.isNullOrEmpty()) serverEntries else if (!localEntries.isNullOrEmpty()) localEntries else if (!sEntries.isNullOrEmpty()) sEntries else emptyList()

            // Today's FIRST entry is searched in all sources together. Failing that, the first
            // entry of the chosen source is used, and failing that the live entry itself is used.
            // A null type never matches the case-insensitive check.
            if (date == todayDateStr && todayLiveEntry != null) {
                val allTodayEntries = (serverEntries ?: emptyList()) + (localEntries ?: emptyList()) + (sEntries ?: emptyList())
                val firstEntry = allTodayEntries.find { it.entry_type.equals("FIRST", ignoreCase = true) } ?: dayEntries.firstOrNull() ?: todayLiveEntry.copy(entry_type = "FIRST")
                val liveEntry = todayLiveEntry

                val firstPrecise = calculatePreciseDrValue(firstEntry.driver_rating, firstEntry.dr_point_ratio)
                val livePrecise = calculatePreciseDrValue(liveEntry.driver_rating, liveEntry.dr_point_ratio)

                // Example: a FIRST of 9500 and a live value of 9620 give both entries. Equal
                // values give only the FIRST entry, so an unchanged day shows one point.
                if (firstPrecise != livePrecise) {
                    combinedEntries.add(firstEntry.copy(entry_type = "FIRST"))
                    combinedEntries.add(liveEntry.copy(entry_type = "LAST"))
                } else {
                    combinedEntries.add(firstEntry.copy(entry_type = "FIRST"))
                }
            } else if (dayEntries.isNotEmpty()) {
                // A lone entry keeps its own type, so a single LAST stays LAST, and only a null
                // type becomes FIRST.
                if (dayEntries.size == 1) {
                    val single = dayEntries.first()
                    combinedEntries.add(single.copy(entry_type = single.entry_type ?: "FIRST"))
                } else {
                    // The first FIRST-tagged entry is used, else the first entry. The last
                    // LAST-tagged entry is used, else the last entry.
                    val firstEntry = dayEntries.find { it.entry_type.equals("FIRST", ignoreCase = true) } ?: dayEntries.first()
                    val lastEntry = dayEntries.lastOrNull { it.entry_type.equals("LAST", ignoreCase = true) } ?: dayEntries.last()
                    val firstPrecise = calculatePreciseDrValue(firstEntry.driver_rating, firstEntry.dr_point_ratio)
                    val lastPrecise = calculatePreciseDrValue(lastEntry.driver_rating, lastEntry.dr_point_ratio)

                    if (firstPrecise != lastPrecise) {
                        combinedEntries.add(firstEntry.copy(entry_type = "FIRST"))
                        combinedEntries.add(lastEntry.copy(entry_type = "LAST"))
                    } else {
                        combinedEntries.add(firstEntry.copy(entry_type = "FIRST"))
                    }
                }
            }
        }

        return combinedEntries
    }

    /**
     * Uses today's date at call time and returns the change and the today flag from
     * computeDailyDrChange unchanged.
     */
    internal fun computeDrDelta(history: List<SonyAuthService.StatEntry>, currentPrecise: Int): Pair<Int?, Boolean> {
        val todayDateStr = getFormattedDateString(getCurrentTimeMillis())
        return computeDailyDrChange(history, todayDateStr, currentPrecise)
    }
}
