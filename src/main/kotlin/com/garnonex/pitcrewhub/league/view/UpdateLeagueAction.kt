/*
 * Saves edits to a league through the API service. The edited copy takes its name and logo from
 * the form's state holders. On success it refreshes the league list, updates the current selection
 * if it is that league and clears the edit form. A busy flag is set around the suspend call, and a
 * null result keeps the form open with an error.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun updateLeagueAction(
    apiService: LeagueApiService,
    isUpdatingLeague: MutableState<Boolean>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editingLeague: MutableState<League?>,
    editLeagueName: MutableState<String>,
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    editLeagueErrorMsg: MutableState<String?>
) {
    isUpdatingLeague.value = true
    // An uploaded logo wins over the typed web URL
    val finalLogo = editLeagueUploadedLogo.value ?: editLeagueWebUrl.value.trim().ifBlank { null }
    val league = editingLeague.value!!.copy(
        name = editLeagueName.value.trim(),
        logoUrl = finalLogo
    )
    val updated = apiService.updateLeague(league)
    isUpdatingLeague.value = false
    if (updated != null) {
        leagues.value = apiService.getAllLeagues()
        // The match is by id, so a selection pointing at the edited league is replaced with the
        // server's returned copy.
        if (selectedLeague.value?.id == updated.id) selectedLeague.value = updated
        editingLeague.value = null
        editLeagueName.value = ""
        editLeagueUploadedLogo.value = null
        editLeagueWebUrl.value = ""
        editLeagueErrorMsg.value = null
    } else editLeagueErrorMsg.value = "Failed to update league. Admins only."
}
