/*
 * Deletes the championship pending in deletingChampionship from the selected league, then reloads
 * that league's championships into the shared Compose state.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun deleteSelectedChampionship(
    apiService: LeagueApiService,
    selectedLeagueId: MutableState<Long?>,
    deletingChampionship: MutableState<Championship?>,
    championships: MutableState<List<Championship>>,
    selectedChampId: MutableState<Long?>,
    errorMsg: MutableState<String?>
) {
    // With no league selected, returns without calling the API or changing any state.
    val leagueId = selectedLeagueId.value ?: return
    // Needs a pending championship with a non-null id, or the !! throws.
    val c = deletingChampionship.value!!
    val result = apiService.deleteChampionship(
        leagueId, c.id!!
    )
    // On failure only the error message changes, so the pending deletion stays set.
    if (!result) {
        errorMsg.value = "Failed to delete. Admins only."
        return
    }
    val champs = apiService.getChampionships(leagueId)
    championships.value = champs
    // Clears the selection only if it pointed at the deleted championship.
    if (selectedChampId.value == deletingChampionship.value!!.id) {
        selectedChampId.value = null
    }
    deletingChampionship.value = null
    errorMsg.value = null
}
