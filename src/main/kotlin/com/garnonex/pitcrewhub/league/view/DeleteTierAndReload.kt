package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

/**
 * Deletes the tier currently selected for deletion, then reloads the tier list.
 * No-op (other than clearing the in-progress flag) when any of the league, championship, or
 * tier ids are missing.
 */
suspend fun deleteTierAndReload(
    isDeletingTier: MutableState<Boolean>,
    selectedLeague: MutableState<League?>,
    selectedChampionship: MutableState<Championship?>,
    deletingTier: MutableState<ChampionshipTier?>,
    apiService: LeagueApiService,
    tiers: MutableState<List<ChampionshipTier>>,
) {
    isDeletingTier.value = true
    val leagueId = selectedLeague.value?.id
    val championshipId = selectedChampionship.value?.id
    val tierId = deletingTier.value?.id
    if (leagueId == null || championshipId == null || tierId == null) {
        isDeletingTier.value = false
        return
    }
    // On failure deletingTier stays set, so the same tier can be retried.
    val success = apiService.deleteTier(leagueId, championshipId, tierId)
    if (!success) {
        isDeletingTier.value = false
        return
    }
    tiers.value = apiService.getTiers(championshipId)
    // Cleared only after the reload, so the selection lasts until the new list is in place.
    deletingTier.value = null
    isDeletingTier.value = false
}
