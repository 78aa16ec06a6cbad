/*
 * Sends the championship under edit, with the edited name and description, to the API, then
 * reloads the selected league's championships and closes the edit.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun saveEditedChampionship(
    apiService: LeagueApiService,
    editingChampionship: MutableState<Championship?>,
    editName: MutableState<String>,
    editDesc: MutableState<String>,
    selectedLeagueId: MutableState<Long?>,
    championships: MutableState<List<Championship>>,
    errorMsg: MutableState<String?>
) {
    val c = editingChampionship.value!!
    val updatedChampionship = c.copy(
        name = editName.value,
        description = editDesc.value.ifBlank { null }
    )
    val result = apiService.updateChampionship(updatedChampionship)
    // A null result means the update failed; the edit stays open with an error shown.
    if (result == null) {
        errorMsg.value = "Failed to update. Admins only."
        return
    }
    val leagueId = selectedLeagueId.value
    // Without a selected league the edit still closes, but the list is not reloaded.
    if (leagueId == null) {
        editingChampionship.value = null
        errorMsg.value = null
        return
    }
    val champs = apiService.getChampionships(leagueId)
    championships.value = champs
    editingChampionship.value = null
    errorMsg.value = null
}
