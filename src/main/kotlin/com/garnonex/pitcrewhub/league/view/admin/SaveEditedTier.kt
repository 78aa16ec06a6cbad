/*
 * Saves a renamed tier through the API for the selected league, then reloads the selected
 * championship's tiers and closes the edit.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun saveEditedTier(
    apiService: LeagueApiService,
    selectedLeagueId: MutableState<Long?>,
    editingTier: MutableState<ChampionshipTier?>,
    editName: MutableState<String>,
    selectedChampId: MutableState<Long?>,
    tiers: MutableState<List<ChampionshipTier>>,
    errorMsg: MutableState<String?>
) {
    // With no league selected, returns without saving or changing any state.
    val leagueId = selectedLeagueId.value ?: return
    val t = editingTier.value!!
    val updatedTier = t.copy(
        name = editName.value
    )
    val result = apiService.updateTier(
        leagueId, updatedTier
    )
    // A null result means the update failed; the edit stays open with an error shown.
    if (result == null) {
        errorMsg.value = "Failed to update tier. Admins only."
        return
    }
    val champId = selectedChampId.value
    // Without a selected championship the save still counts as done: the edit closes, but the
    // tiers are not reloaded.
    if (champId == null) {
        editingTier.value = null
        errorMsg.value = null
        return
    }
    val tiersList = apiService.getTiers(champId)
    tiers.value = tiersList
    editingTier.value = null
    errorMsg.value = null
}
