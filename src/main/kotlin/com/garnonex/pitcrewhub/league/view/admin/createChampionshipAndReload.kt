/*
 * Creates a championship in the selected league, then clears the name field and reloads that
 * league's championships.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun createChampionshipAndReload(
    selectedLeagueId: MutableState<Long?>,
    apiService: LeagueApiService,
    champName: MutableState<String>,
    championships: MutableState<List<Championship>>,
) {
    val lid = selectedLeagueId.value ?: return
    // The create result is ignored, so the field is cleared and the list refetched whatever this
    // call returns.
    apiService.createChampionship(Championship(leagueId = lid, name = champName.value))
    champName.value = ""
    championships.value = apiService.getChampionships(lid)
}
