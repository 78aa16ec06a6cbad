/*
 * Creates a championship under the selected league through the API service. On success it reloads
 * that league's championship list, selects the new entry and resets the dialog's form fields.
 * Inputs and outputs are all Compose state holders, and a busy flag is set around the suspend
 * call. A null result keeps the dialog open and shows an error message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun createChampionshipAction(
    apiService: LeagueApiService,
    isCreatingChamp: MutableState<Boolean>,
    selectedLeague: MutableState<League?>,
    newChampName: MutableState<String>,
    newChampDesc: MutableState<String>,
    championships: MutableState<List<Championship>>,
    selectedChampionship: MutableState<Championship?>,
    showCreateChampDialog: MutableState<Boolean>,
    champErrorMsg: MutableState<String?>
) {
    isCreatingChamp.value = true
    // A league with a non-null id must already be selected, or the !! assertions throw.
    val league = selectedLeague.value!!
    val champ = Championship(
        null,
        league.id!!,
        newChampName.value.trim(),
        newChampDesc.value.trim().ifBlank { null }
    )
    val created = apiService.createChampionship(champ)
    isCreatingChamp.value = false
    if (created != null) {
        championships.value = apiService.getChampionships(selectedLeague.value!!.id!!)
        selectedChampionship.value = created
        showCreateChampDialog.value = false
        newChampName.value = ""
        newChampDesc.value = ""
        champErrorMsg.value = null
    } else champErrorMsg.value = "Failed to create season. Make sure you are league admin."
}
