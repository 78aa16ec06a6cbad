/*
 * Fills the driver stats screen's state for one driver and month. It first reloads the saved
 * driver roster and picks the driver. It stops early, with isLoading lowered by finally, when
 * there is no access token, no driver or no stats. After a successful fetch it reloads the roster,
 * builds a sorted history from local and backend readings, works out the year-months to offer,
 * loads the driver's active event ranks, and finally sends the profile and stats to the backend.
 * Failures of the backend history, the event ranks and the sync are absorbed; any other exception
 * becomes errorMessage.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Loads the selected driver's stats and profile for a month from the game, with the DR history
 * that player_stats_history keeps (the game's readings are stored there by fetchDriverStats)
 * merged with the backend's, cut to selectedRange ("30d" ... "365d", "all"). Without a valid
 * session the token notice opens and nothing is fetched. Results go to the state holders.
 */
suspend fun loadStats(
    sonyAuthService: SonyAuthService,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    refreshNoticeMessage: MutableState<String?>,
    tokenNoticeDialog: MutableState<TokenNoticeDialogState?>,
    selectedProfile: MutableState<PlayerProfileEntity?>,
    activeDriverId: MutableState<String?>,
    availableProfiles: MutableState<List<PlayerProfileEntity>>,
    statsResponse: MutableState<SonyAuthService.StatsResponse?>,
    profileResponse: MutableState<SonyAuthService.UserProfileResponse?>,
    driverService: DriverManagementService,
    savedDrivers: MutableState<List<PlayerProfileEntity>>,
    historicalStatsList: MutableState<List<SonyAuthService.StatEntry>>,
    userActiveEventRanks: MutableState<List<UserActiveEventRank>>,
    flagBitmap: MutableState<ImageBitmap?>,
    cacheSourceLabel: MutableState<String?>,
    cacheTimestamp: MutableState<Long?>,
    isLoadingActiveRanks: MutableState<Boolean>,
    defaultYear: Int,
    defaultMonth: Int,
    availableYearMonths: MutableState<Set<Pair<Int, Int>>>,
    selectedYear: Int = defaultYear,
    selectedMonth: Int = defaultMonth,
    manualRefresh: Boolean = false,
    selectedRange: String? = "all",
    selectedProfileOverride: PlayerProfileEntity? = null
) {
    // Lowered in finally on every exit, including the early returns below.
    isLoading.value = true
    // Cleared up front so a message left over from an earlier call does not stay on screen.
    errorMessage.value = null
    try {
        // Loaded before the token check, so the roster and the selection are current even when the
        // method stops at the sign-in notice.
        val profiles = driverService.getAllSavedDrivers()
        savedDrivers.value = profiles
        availableProfiles.value = profiles
        // Order of choice: the override's userId, then the active driver id (blank counts as
        // none), then the first saved driver. With an empty roster and no override or active id,
        // driverId is null.
        val driverId = selectedProfileOverride?.userId ?: driverService.getActiveDriverId()?.ifBlank { null }
            ?: profiles.firstOrNull()?.userId
        activeDriverId.value = driverId
        // A driver found in the roster wins. An override that is not in the roster is still shown
        // as the selection.
        selectedProfile.value = profiles.find { it.userId == driverId } ?: selectedProfileOverride

        // With a null token the notice opens and the method returns. errorMessage stays null on
        // this path.
        if (sonyAuthService.getAccessToken() == null) {
            tokenNoticeDialog.value = TokenNoticeDialogState(
                title = "Sign-in expired",
                message = "Your game session has expired or was signed out. Sign in again to load live stats.",
                isExpired = true
            )
            return
        }
        if (driverId == null) {
            errorMessage.value = "No driver selected. Add a driver to see stats."
            return
        }

        // manualRefresh is passed through, and the only notice for it is set at the end, after
        // every step has run.
        val stats = sonyAuthService.fetchDriverStats(selectedYear, selectedMonth, driverId, manualRefresh)
        if (stats == null) {
            errorMessage.value = "Failed to load stats for this driver. The game may have refused the session."
            return
        }
        // Fetched only after the stats succeed. A null profile is still stored, and it only skips
        // the backend sync below.
        val profile = sonyAuthService.fetchUserProfile(driverId)
        statsResponse.value = stats
        profileResponse.value = profile
        cacheSourceLabel.value = "Live (Sony)"
        cacheTimestamp.value = getCurrentTimeMillis()
        // The fetch has stored the driver's profile, so the roster shows fresh figures.
        driverService.getAllSavedDrivers().let {
            savedDrivers.value = it
            availableProfiles.value = it
            // Keeps the earlier selection when the reloaded roster no longer has this driver.
            selectedProfile.value = it.find { p -> p.userId == driverId } ?: selectedProfile.value
        }

        // The local history is keyed by the online id from the stats. When that id is missing or
        // blank, driverId is used instead.
        val npOnlineId = stats.user?.np_online_id?.takeIf { it.isNotBlank() } ?: driverId
        val localHistory = getAppDatabase().playerStatsDao().getAllHistory(npOnlineId).map {
            SonyAuthService.StatEntry(it.date, it.driver_rating, it.dr_point_ratio, it.safety_rating, it.race_count, it.entryType)
        }
        // Rows with a blank date are dropped, since they could not be placed in the date order or
        // cut by range.
        val backendHistory = try {
            sonyAuthService.fetchStatsHistoryFromBackend("all", driverId).filter { it.date.isNotBlank() }.map { h ->
                SonyAuthService.StatEntry(h.date, h.driverRating, h.drPointRatio, h.sportsmanshipRating, h.raceCount, h.entryType)
            }
        } catch (e: Exception) {
            // Any backend failure leaves only the device's own history.
            emptyList()
        }
        // One reading per date and type; the device's own readings win over the backend's.
        val history = (localHistory + backendHistory).distinctBy { it.date to it.entry_type }
            .sortedWith(compareBy({ it.date }, { if (it.entry_type == "LAST") 1 else 0 }))
        // Each date is split on "-": the first part is the year and the second the month, so
        // "yyyy-MM-dd" gives (yyyy, MM). Dates with fewer than two parts or non-numeric parts are
        // skipped. The default year and month are always offered, even with no history.
        availableYearMonths.value = history.mapNotNull { entry ->
            entry.date.split("-").takeIf { it.size >= 2 }?.let { it[0].toIntOrNull() to it[1].toIntOrNull() }
                ?.let { (y, m) -> if (y != null && m != null) y to m else null }
        }.toSet() + (defaultYear to defaultMonth)
        // "30d" gives 30 and "365d" gives 365. "all", null or any other non-numeric text gives
        // null, which means no cutoff.
        val days = selectedRange?.removeSuffix("d")?.toLongOrNull()
        // Example: 30 days is 30 × 86,400,000 = 2,592,000,000 ms before now, formatted the same
        // way as the history dates.
        val cutoff = days?.let { getFormattedDateString(getCurrentTimeMillis() - it * 86_400_000L) }
        // The cutoff is a string comparison, so it orders correctly only when the cutoff and the
        // history dates share one format.
        historicalStatsList.value = if (cutoff == null) history else history.filter { it.date >= cutoff }

        // Raised only around this step, so the event-rank spinner can show after the rest of the
        // stats are already on screen.
        isLoadingActiveRanks.value = true
        userActiveEventRanks.value = try {
            loadUserActiveEventRanks(sonyAuthService, driverId, stats.user)
        } catch (e: Exception) {
            // A failure here is logged and leaves an empty list; it never reaches errorMessage.
            println("loadStats active event ranks error: ${e.message}")
            emptyList()
        }
        isLoadingActiveRanks.value = false

        // Runs last, after every state holder is filled, so a slow or failing sync cannot hold
        // back the screen.
        try {
            if (profile != null) sonyAuthService.syncStatsWithBackend(profile, stats, stats.stats)
        } catch (e: Exception) {
            println("loadStats backend sync error: ${e.message}")
        }
        // Reached only when every step above got past its early returns.
        if (manualRefresh) refreshNoticeMessage.value = "Stats refreshed from the game."
    } catch (e: Exception) {
        // Catches what the inner try blocks do not, such as a failure in the roster, the stats
        // fetch or the local history read.
        errorMessage.value = e.message ?: "Failed to load stats."
    } finally {
        isLoading.value = false
        // Reset here as well, so every exit, including an exception, leaves the event-rank spinner
        // off.
        isLoadingActiveRanks.value = false
    }
}
