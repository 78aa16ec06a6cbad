/*
 * Submits the edit-league form: it sends an updated copy of the league being edited, then on
 * success reloads the list, refreshes the selection and clears the form, else sets an error
 * message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun updateLeagueFromForm(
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
    // Same rule as creation: the upload comes first, else the trimmed URL, and a blank URL means
    // no logo.
    val finalLogo = editLeagueUploadedLogo.value
        ?: editLeagueWebUrl.value.trim().ifBlank { null }
    // Requires editingLeague to be set; copy keeps its id and every field except name and logo.
    val updatedLeague = editingLeague.value!!.copy(
        name = editLeagueName.value.trim(),
        logoUrl = finalLogo
    )
    val result = apiService.updateLeague(updatedLeague)
    isUpdatingLeague.value = false
    if (result != null) {
        leagues.value = apiService.getAllLeagues()
        // Replaces the selection only when it is the edited league, so a different selected league
        // is left unchanged.
        if (selectedLeague.value?.id == result.id) {
            selectedLeague.value = result
        }
        editingLeague.value = null
        editLeagueName.value = ""
        editLeagueUploadedLogo.value = null
        editLeagueWebUrl.value = ""
        editLeagueErrorMsg.value = null
    } else {
        editLeagueErrorMsg.value = "Failed to update league. Admins only."
    }
}
