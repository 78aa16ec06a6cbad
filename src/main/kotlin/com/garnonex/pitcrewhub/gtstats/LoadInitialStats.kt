/*
 * Starts a stats load by handing every screen state holder to loadStats, together with the current
 * year, month, range and profile values read once when the call begins. The other holders are
 * passed through unchanged, so loadStats writes its results, loading flags, notices and errors
 * straight back into them.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * selectedYear, selectedMonth and selectedRange are only read here. Their values are taken at call
 * time, so edits made while the suspended load runs do not change this request.
 */
suspend fun loadInitialStats(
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
    // selectedProfile goes in twice: once as the holder that loadStats may update, and once as
    // selectedProfileOverride, the profile value captured now. manualRefresh is true on every call
    // made from this function.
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
        selectedYear = selectedYear.value,
        selectedMonth = selectedMonth.value,
        manualRefresh = true,
        selectedRange = selectedRange.value,
        selectedProfileOverride = selectedProfile.value
    )
}
