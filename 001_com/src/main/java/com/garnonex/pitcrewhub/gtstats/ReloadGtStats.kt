/*
 * Re-runs the stats load for the year and month the user currently has selected. It does this by
 * forwarding every Compose state holder it receives to loadStats. The holders are passed as the
 * caller's own MutableState objects, so any writes loadStats makes reach the caller's UI state
 * directly.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Takes selectedYear and selectedMonth as state holders but reads their values only once, when the
 * call is built. A selection changed after this call starts does not affect this load.
 */
suspend fun reloadGtStats(
    service: SonyAuthService,
    onUpdateCredentials: () -> Unit,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    profileResponse: MutableState<SonyAuthService.UserProfileResponse?>,
    statsResponse: MutableState<SonyAuthService.StatsResponse?>,
    driverService: DriverManagementService,
    savedDrivers: MutableState<List<PlayerProfileEntity>>,
    availableProfiles: MutableState<List<PlayerProfileEntity>>,
    selectedProfile: MutableState<PlayerProfileEntity?>,
    isLoadingActiveRanks: MutableState<Boolean>,
    userActiveEventRanks: MutableState<List<UserActiveEventRank>>,
    defaultYear: Int,
    defaultMonth: Int,
    activeDriverId: MutableState<String?>,
    historicalStatsList: MutableState<List<SonyAuthService.StatEntry>?>,
    availableYearMonths: MutableState<Set<Pair<Int, Int>>>,
    selectedYear: MutableState<Int>,
    selectedMonth: MutableState<Int>
) {
    // defaultYear and defaultMonth are forwarded alongside the target values, so loadStats
    // receives both the default period and the currently selected one. logicDismiss is fixed to
    // true on every reload.
    loadStats(
        service = service,
        onUpdateCredentials = onUpdateCredentials,
        errorMessage = errorMessage,
        isLoading = isLoading,
        profileResponse = profileResponse,
        statsResponse = statsResponse,
        driverService = driverService,
        savedDrivers = savedDrivers,
        availableProfiles = availableProfiles,
        selectedProfile = selectedProfile,
        isLoadingActiveRanks = isLoadingActiveRanks,
        userActiveEventRanks = userActiveEventRanks,
        defaultYear = defaultYear,
        defaultMonth = defaultMonth,
        activeDriverId = activeDriverId,
        historicalStatsList = historicalStatsList,
        availableYearMonths = availableYearMonths,
        targetYear = selectedYear.value,
        targetMonth = selectedMonth.value,
        logicDismiss = true
    )
}
