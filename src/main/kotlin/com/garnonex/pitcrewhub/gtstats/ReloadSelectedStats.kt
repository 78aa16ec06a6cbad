/*
 * Builds a stats request from the user's current year, month, range and profile picks and hands it
 * to loadStats as a manual refresh. Every UI state holder is forwarded by reference, so whatever
 * loadStats writes into them lands in the same MutableState objects the caller observes. The
 * default year and month pass straight through. Only the four selection values are read here, and
 * nothing is checked or changed before the call.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Re-runs loadStats for the current year, month, range and profile selection, with manualRefresh
 * always true.
 */
internal suspend fun reloadSelectedStats(
    selectedYear: MutableState<Int>,
    selectedMonth: MutableState<Int>,
    selectedRange: MutableState<String?>,
    selectedProfile: MutableState<PlayerProfileEntity?>,
    sonyAuthService: SonyAuthService,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    refreshNoticeMessage: MutableState<String?>,
    tokenNoticeDialog: MutableState<TokenNoticeDialogState?>,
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
    availableYearMonths: MutableState<Set<Pair<Int, Int>>>
) {
    // Values are captured before the call, so selection changes made during the suspending load
    // don't affect this request.
    val year = selectedYear.value
    // This is read as a plain Int. If it is 3 when the call starts and the user picks 4 mid-load,
    // this request still asks for month 3.
    val month = selectedMonth.value
    // A null range is forwarded as null; no fallback range is chosen here.
    val range = selectedRange.value
    // A null profile reaches loadStats as a null override, while the selectedProfile holder passed
    // beside it may change later in the load.
    val profile = selectedProfile.value

    // selectedProfile is passed as state, while selectedProfileOverride carries the profile as it
    // was read above; both reach loadStats on every call.
    loadStats(
        sonyAuthService = sonyAuthService,
        errorMessage = errorMessage,
        isLoading = isLoading,
        refreshNoticeMessage = refreshNoticeMessage,
        tokenNoticeDialog = tokenNoticeDialog,
        selectedProfile = selectedProfile,
        activeDriverId = activeDriverId,
        availableProfiles = availableProfiles,
        statsResponse = statsResponse,
        profileResponse = profileResponse,
        driverService = driverService,
        savedDrivers = savedDrivers,
        historicalStatsList = historicalStatsList,
        userActiveEventRanks = userActiveEventRanks,
        flagBitmap = flagBitmap,
        cacheSourceLabel = cacheSourceLabel,
        cacheTimestamp = cacheTimestamp,
        isLoadingActiveRanks = isLoadingActiveRanks,
        defaultYear = defaultYear,
        defaultMonth = defaultMonth,
        availableYearMonths = availableYearMonths,
        selectedYear = year,
        selectedMonth = month,
        manualRefresh = true,
        selectedRange = range,
        selectedProfileOverride = profile
    )
}
