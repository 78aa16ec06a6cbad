/*
 * Deletes the league held in the confirm state. On success it reloads the list and clears the
 * confirm state and the error. On failure the confirm state is kept and an error is set.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun deleteLeagueConfirmed(
    apiService: LeagueApiService,
    showDeleteConfirmState: MutableState<League?>,
    leaguesState: MutableState<List<League>>,
    errorMsgState: MutableState<String?>,
) {
    // Requires the confirm state to hold a league with an id; if either is null, !! throws
    // NullPointerException.
    val success = apiService.deleteLeague(showDeleteConfirmState.value!!.id!!)
    if (!success) {
        errorMsgState.value = "Failed to delete league. Admins only."
    } else {
        leaguesState.value = apiService.getAllLeagues()
        showDeleteConfirmState.value = null
        errorMsgState.value = null
    }
}
