/*
 * Saves editingLeague, renamed to editName, through the API. A null result keeps the editor open
 * with an error; otherwise it reloads the full league list and closes the editor.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun updateLeague(
    apiService: LeagueApiService,
    editingLeague: MutableState<League?>,
    editName: MutableState<String>,
    leagues: MutableState<List<League>>,
    errorMsg: MutableState<String?>,
) {
    val l = editingLeague.value!!
    // copy keeps every other field of the edited league unchanged.
    val updated = apiService.updateLeague(l.copy(name = editName.value))
    if (updated == null) {
        errorMsg.value = "Failed to update league. Admins only."
        return
    }
    leagues.value = apiService.getAllLeagues()
    editingLeague.value = null
    errorMsg.value = null
}
