/*
 * Runs a manual stats refresh for the year, month, range and profile currently selected in the UI.
 * It reads those four selections once, then passes them to loadStats together with both services
 * and every shared state holder. loadStats receives the mutable states themselves, so it can write
 * results, loading flags, errors, notices and cache details straight into them. The default year
 * and month are passed through unchanged.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

private suspend fun loadStatsWithDefaults(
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
    // Each selection is read once before the suspending call. The refresh then uses the values
    // chosen at call time, even if the UI changes selectedYear, selectedMonth, selectedRange or
    // selectedProfile while loadStats is running.
    val year = selectedYear.value
    val month = selectedMonth.value
    val range = selectedRange.value
    val profile = selectedProfile.value

    // manualRefresh is always true here. The selected profile goes in twice: once as the shared
    // state holder and once as the snapshot override for this request.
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
