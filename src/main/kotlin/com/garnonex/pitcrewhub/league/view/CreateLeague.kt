/*
 * Creates a league from the dialog's form state and writes the outcome back into shared Compose
 * state holders. A busy flag brackets the API call. On success the league list is reloaded, the
 * new league is selected, the dialog is closed and the form is cleared; otherwise an error message
 * is set.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun createLeague(
    apiService: LeagueApiService,
    isCreatingLeague: MutableState<Boolean>,
    newLeagueUploadedLogo: MutableState<String?>,
    newLeagueWebUrl: MutableState<String>,
    newLeagueName: MutableState<String>,
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    showCreateLeagueDialog: MutableState<Boolean>,
    leagueErrorMsg: MutableState<String?>
) {
    isCreatingLeague.value = true
    // An uploaded logo wins over the web URL; a blank URL means no logo
    val finalLogo = newLeagueUploadedLogo.value ?: newLeagueWebUrl.value.trim().ifBlank { null }
    val created = apiService.createLeague(League(name = newLeagueName.value.trim(), logoUrl = finalLogo))

    // The busy flag is cleared before the result is checked, so it drops on both outcomes.
    isCreatingLeague.value = false
    if (created != null) {
        val allLeagues = apiService.getAllLeagues()
        leagues.value = allLeagues
        selectedLeague.value = created
        showCreateLeagueDialog.value = false

        // The form is reset only on success, so a failed attempt keeps the user's input for retry.
        newLeagueName.value = ""
        newLeagueUploadedLogo.value = null
        newLeagueWebUrl.value = ""
        leagueErrorMsg.value = null
    } else {
        leagueErrorMsg.value = "Failed to create league. Make sure you are logged in."
    }
}
