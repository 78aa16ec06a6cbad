/*
 * Creates a tier in the selected championship through LeagueApiService and reloads the tier list
 * into Compose state. The busy flag and error are reset first and the league and championship ids
 * are read from state. On success the dialog flag and name input are cleared; on failure an error
 * message is stored instead.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun createTierAndRefresh(
        apiService: LeagueApiService,
        isCreatingTierState: MutableState<Boolean>,
        tierErrorMsgState: MutableState<String?>,
        selectedLeagueState: MutableState<League?>,
        selectedChampionshipState: MutableState<Championship?>,
        newTierNameState: MutableState<String>,
        tiersState: MutableState<List<ChampionshipTier>>,
        showCreateTierDialogState: MutableState<Boolean>
) {
        isCreatingTierState.value = true
        tierErrorMsgState.value = null
        val lid = selectedLeagueState.value?.id
        val cid = selectedChampionshipState.value?.id
        // Missing ids end the call silently, with only the busy flag reset.
        if (lid == null || cid == null) {
                isCreatingTierState.value = false
                return
        }

        val newTier =
                ChampionshipTier(
                        championshipId = cid,
                        name = newTierNameState.value.trim()
                )

        val created = apiService.createTier(lid, newTier)
        if (created != null) {
                // The whole list is refetched rather than appending the created tier.
                val tiers = apiService.getTiers(cid)
                tiersState.value = tiers
                showCreateTierDialogState.value = false
                // The name is cleared only on success, so a failed attempt keeps the typed name
                // for retry.
                newTierNameState.value = ""
        } else {
                tierErrorMsgState.value =
                        "Failed to create tier. Only Admins & Pit Crew can create tiers."
        }
        // Reached on both success and failure paths, so the busy flag never stays set after a null
        // result.
        isCreatingTierState.value = false
}
