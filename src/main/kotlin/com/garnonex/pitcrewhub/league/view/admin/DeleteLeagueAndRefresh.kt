/*
 * Deletes the league held in deletingLeague through the API, then reloads all leagues and clears
 * the selection, pending deletion and error on success, or sets an error message on failure.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun deleteLeagueAndRefresh(
    apiService: LeagueApiService,
    deletingLeague: MutableState<League?>,
    leagues: MutableState<List<League>>,
    selectedLeagueId: MutableState<Long?>,
    errorMsg: MutableState<String?>
) {
    // Throws if no league, or a league without an id, is pending.
    val success = apiService.deleteLeague(deletingLeague.value!!.id!!)
    if (success) {
        leagues.value = apiService.getAllLeagues()
        if (selectedLeagueId.value == deletingLeague.value!!.id) selectedLeagueId.value = null
        // Cleared last because the selection check above still reads it.
        deletingLeague.value = null
        errorMsg.value = null
    } else {
        errorMsg.value = "Failed to delete league. Admins only."
    }
}
