/*
 * Creates a league, then reloads all leagues and clears the name field.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun createLeagueAndReload(
    apiService: LeagueApiService,
    leagueName: MutableState<String>,
    leagues: MutableState<List<League>>,
) {
    // A null result stops here, keeping the typed name and the current list.
    apiService.createLeague(League(name = leagueName.value)) ?: return
    leagues.value = apiService.getAllLeagues()
    leagueName.value = ""
}
