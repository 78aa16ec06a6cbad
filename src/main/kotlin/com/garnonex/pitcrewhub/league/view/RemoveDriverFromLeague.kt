/*
 * Asks the API to remove a driver from a league. It reports the outcome through the status or
 * error message state and reloads the driver list only on success.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueDriver
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeDriverFromLeague(
    apiService: LeagueApiService,
    league: League,
    driver: LeagueDriver,
    statusMessage: MutableState<String?>,
    coroutineScope: CoroutineScope,
    selectedLeague: MutableState<League?>,
    isLoadingDrivers: MutableState<Boolean>,
    drivers: MutableState<List<LeagueDriver>>,
    errorMessage: MutableState<String?>,
    deletingDriver: MutableState<LeagueDriver?>,
) {
    try {
        // Both ids must be non-null; a null id throws here, and the catch below turns that into an
        // error message.
        val ok = apiService.removeLeagueDriver(league.id!!, driver.id!!)
        if (ok) {
            statusMessage.value = "Driver removed from league."
            refreshDrivers(coroutineScope, selectedLeague, apiService, isLoadingDrivers, drivers, errorMessage)
        } else {
            errorMessage.value = "Failed to remove driver."
        }
    } catch (e: Exception) {
        errorMessage.value = "Error removing driver: ${e.message}"
    } finally {
        // Runs on success, failure and exception alike, so the pending-deletion state is always
        // cleared.
        deletingDriver.value = null
    }
}
