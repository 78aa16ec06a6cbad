/*
 * Submits the create-league form: it sends a League built from the trimmed name and chosen logo,
 * then either reloads the list, selects the new league and resets the form, or sets an error
 * message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun createLeagueFromForm(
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
    // An uploaded logo takes precedence over the typed URL; a URL of only spaces becomes null, so
    // the league is sent with no logo.
    val finalLogo = newLeagueUploadedLogo.value
        ?: newLeagueWebUrl.value.trim().ifBlank { null }
    val newLeague = League(
        name = newLeagueName.value.trim(),
        logoUrl = finalLogo
    )
    val created = apiService.createLeague(newLeague)
    // Cleared before the result is checked, so the busy flag drops on success and failure alike.
    isCreatingLeague.value = false
    if (created != null) {
        leagues.value = apiService.getAllLeagues()
        selectedLeague.value = created
        showCreateLeagueDialog.value = false
        newLeagueName.value = ""
        newLeagueUploadedLogo.value = null
        newLeagueWebUrl.value = ""
        leagueErrorMsg.value = null
    } else {
        leagueErrorMsg.value = "Failed to create league. Make sure you are logged in."
    }
}
