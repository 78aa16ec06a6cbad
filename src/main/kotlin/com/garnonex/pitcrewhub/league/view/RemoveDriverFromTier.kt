/*
 * Removes a driver from a tier through the API and, if that succeeds, refetches the tier's drivers
 * into the shared per-tier map.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun removeDriverFromTier(
    selectedLeague: MutableState<League?>,
    tier: ChampionshipTier,
    apiService: LeagueApiService,
    driverId: Long,
    tierDriversByTierId: MutableState<Map<Long, List<ChampionshipTierDriver>>>,
) {
    // Missing ids or a failed removal end the call silently.
    val league = selectedLeague.value ?: return
    val leagueId = league.id ?: return
    val tierId = tier.id ?: return
    val success = apiService.removeTierDriver(leagueId, tierId, driverId)
    if (!success) return
    // Adding the pair builds a new map that replaces only this tier's entry.
    tierDriversByTierId.value =
        tierDriversByTierId.value +
                (tierId to apiService.getTierDrivers(tierId))
}
