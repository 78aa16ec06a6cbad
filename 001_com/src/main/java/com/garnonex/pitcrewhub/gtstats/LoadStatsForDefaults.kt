/*
 * Reloads Gran Turismo stats for whatever year and month the UI currently has selected, always
 * forcing a refresh. It takes the screen's Compose state holders and services from its caller and
 * hands them all, unchanged, to loadStats, which does the actual work and fills in those states.
 * The only logic here is reading the selected period and setting forceRefresh.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Helper to load stats - reuses loadStats for the selected year/month, forcing a refresh.
 */
suspend fun loadStatsForDefaults(
    selectedYear: MutableState<Int>,
    selectedMonth: MutableState<Int>,
    sonyAuthService: SonyAuthService,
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
    historicalStatsList: MutableState<List<SonyAuthService.StatEntry>>,
    availableYearMonths: MutableState<Set<Pair<Int, Int>>>,
    activeDriverId: MutableState<String?> // Pass from parent
) {
    // Year and month are read once before the suspending call, so later changes to the selection
    // do not alter this load.
    val year = selectedYear.value
    val month = selectedMonth.value
    // Arguments are positional, so their order must follow loadStats's parameter list, which
    // differs from this function's (activeDriverId comes before historicalStatsList).
    loadStats(
        sonyAuthService,
        onUpdateCredentials,
        errorMessage,
        isLoading,
        profileResponse,
        statsResponse,
        driverService,
        savedDrivers,
        availableProfiles,
        selectedProfile,
        isLoadingActiveRanks,
        userActiveEventRanks,
        defaultYear,
        defaultMonth,
        activeDriverId,
        historicalStatsList,
        availableYearMonths,
        year,
        month,
        forceRefresh = true
    )
}
