/*
 * Refreshes a driver-rating card from live profile and driver-stats calls, merges backend, local
 * database, live and today's history, and writes the result into the card's stats with a live
 * source label. When both live calls return null, the stats stay unchanged and the passed boolean
 * reference is not set. Otherwise the boolean reference is set to true after the stats are
 * replaced. Cancellation is rethrown; any other exception is only printed.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getCurrentYearMonth
import com.garnonex.pitcrewhub.getFormattedDateString
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

private suspend fun DrTelemetryCardState.performRefreshTimeoutResult(
    authService: SonyAuthService,
    activeId: String,
    liveSuccess: Ref.BooleanRef
) {
    try {
        val profileDeferred = authService.fetchUserProfile(activeId)
        val yearMonth = getCurrentYearMonth()
        val year = yearMonth.first.toInt()
        val month = yearMonth.second.toInt()

        val drStatsDeferred = authService.fetchDriverStats(year, month, activeId)

        // A failed backend history call falls back to an empty list, so the merge below still
        // runs.
        val backendHistoryDeferred = try {
            authService.fetchStatsHistoryFromBackend("all", activeId)
        } catch (_: Exception) {
            emptyList<SonyAuthService.BackendHistoryEntry>()
        }

        // Either live result is enough; without a driver user, the rating and ratio fall back to
        // the card's current stats.
        if (drStatsDeferred != null || profileDeferred != null) {
            val driverUser = drStatsDeferred?.user
            val currentDr = if (driverUser != null) driverUser.driver_rating else stats.driverRating
            val currentDrRatio = if (driverUser != null) driverUser.dr_point_ratio else stats.drPointRatio
            val preciseTotal = calculatePreciseDrValue(currentDr, currentDrRatio)
            val nextTargetVal = getNextRankTargetPoints(currentDr)
            // Clamped at zero: with a target of 3000 and a precise total of 3200, the points
            // missing are 0, not -200.
            val defNeededVal = if (nextTargetVal > preciseTotal) (nextTargetVal - preciseTotal) else 0

            val sonyHistory = drStatsDeferred?.stats ?: emptyList()

            // Syncing needs both live results; a sync failure is printed and does not stop the
            // refresh.
            if (profileDeferred != null && drStatsDeferred != null) {
                try {
                    authService.syncStatsWithBackend(profileDeferred, drStatsDeferred, sonyHistory)
                } catch (be: Exception) {
                    println("DrTelemetryCardState backend sync error: ${be.message}")
                }
            }

            val dao = getAppDatabase().playerStatsDao()
            // Local history is looked up by the non-blank online id first, then the profile
            // nickname, then activeId.
            val npIdToQuery = driverUser?.np_online_id?.takeIf { it.isNotBlank() }
                ?: (profileDeferred?.nickname ?: activeId)
            val localHistory = try {
                dao.getAllHistory(npIdToQuery)
            } catch (_: Exception) {
                emptyList()
            }

            // Today's live stats as a history entry
            val currentDateStr = getFormattedDateString(getCurrentTimeMillis())
            // Today's entry exists only when the driver stats carry a user; a missing sports-mode
            // race count becomes 0.
            val liveTodayStat = if (drStatsDeferred != null && driverUser != null) {
                SonyAuthService.StatEntry(
                    date = currentDateStr,
                    driver_rating = driverUser.driver_rating,
                    dr_point_ratio = driverUser.dr_point_ratio,
                    safety_rating = driverUser.sportsmanship_rating,
                    race_count = drStatsDeferred.sports_mode?.race_count ?: 0,
                    entry_type = "LAST"
                )
            } else null

            val combined = buildCombinedHistoricalEntries(backendHistoryDeferred, localHistory, sonyHistory, liveTodayStat)
            // The delta and today flag come from comparing the merged history against the freshly
            // computed precise total.
            val (delta, todayFlag) = computeDrDelta(combined, preciseTotal)

            val updatedDriverName = profileDeferred?.nickname?.takeIf { it.isNotBlank() }
                ?: drStatsDeferred?.user?.nick_name?.takeIf { it.isNotBlank() }
                ?: stats.driverName

            // Earlier history is kept when the merge produced nothing, and any earlier error
            // message is cleared.
            stats = stats.copy(
                driverName = updatedDriverName,
                driverRating = currentDr,
                drPointRatio = currentDrRatio,
                preciseDr = preciseTotal,
                nextRankTarget = nextTargetVal,
                pointsMissing = defNeededVal,
                drChange = delta,
                isTodayChange = todayFlag,
                historicalStats = if (combined.isNotEmpty()) combined else stats.historicalStats,
                cacheSourceLabel = "Live (Sony)",
                cacheTimestamp = getCurrentTimeMillis(),
                errorMessage = null
            )
            liveSuccess.element = true
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so coroutine cancellation is not swallowed as an
        // ordinary error.
        throw e
    } catch (e: Exception) {
        println("DrTelemetryCardState performRefresh Sony error: ${e.message}")
    }
}
