/*
 * Deletes the tier held in deletingTier through the API. On success it reloads the championship's
 * tiers and clears the prompt and the error; on failure it only sets errorMsg.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun deleteTier(
    selectedLeagueId: MutableState<Long?>,
    apiService: LeagueApiService,
    deletingTier: MutableState<ChampionshipTier?>,
    selectedChampId: MutableState<Long?>,
    tiers: MutableState<List<ChampionshipTier>>,
    errorMsg: MutableState<String?>,
) {
    // With no league or championship selected, it returns silently and leaves all state untouched.
    val lid = selectedLeagueId.value ?: return
    val cid = selectedChampId.value ?: return
    val t = deletingTier.value!!
    val success = apiService.deleteTier(lid, cid, t.id!!)
    if (!success) {
        errorMsg.value = "Failed to delete tier. Admins only."
        return
    }
    tiers.value = apiService.getTiers(cid)
    deletingTier.value = null
    errorMsg.value = null
}
