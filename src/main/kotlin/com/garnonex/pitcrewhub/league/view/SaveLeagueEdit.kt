/*
 * Saves the edit dialog: it builds the updated league from the name and logo states and sends it.
 * On success it reloads the list and resets the dialog states; on failure every state is left as
 * it was, so the values can be retried.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun saveLeagueEdit(
    apiService: LeagueApiService,
    editLeagueUploadedLogoState: MutableState<String?>,
    editLeagueWebUrlState: MutableState<String>,
    showEditDialogState: MutableState<League?>,
    editLeagueNameState: MutableState<String>,
    leaguesState: MutableState<List<League>>,
    errorMsgState: MutableState<String?>,
) {
    // An uploaded logo wins over the typed web URL; a blank URL means no logo.
    val finalLogo = editLeagueUploadedLogoState.value
        ?: editLeagueWebUrlState.value.trim().toString().ifBlank { null }
    // EditLeagueAction must have set the dialog state first, or !! throws. copy keeps the id and
    // every other field of the edited league.
    val updated = showEditDialogState.value!!.copy(
        name = editLeagueNameState.value,
        logoUrl = finalLogo
    )
    val success = apiService.updateLeague(updated)
    // updateLeague reports failure with null, whereas deleteLeague returns a Boolean.
    if (success == null) {
        errorMsgState.value = "Failed to update league. Admins only."
    } else {
        leaguesState.value = apiService.getAllLeagues()
        showEditDialogState.value = null
        editLeagueUploadedLogoState.value = null
        editLeagueWebUrlState.value = ""
        errorMsgState.value = null
    }
}
