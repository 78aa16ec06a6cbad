/*
 * Adapts removeDriverFromTier into a (Long) -> Unit callback bound to a single tier, so a caller
 * that supplies only a driver id triggers both the removal and the refresh of that tier's driver
 * list.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the callback that removes a driver from a single tier.
 * Wraps the call in a coroutine launched on |coroutineScope|.
 */
class DriverRemovalHandler(
    private val coroutineScope: CoroutineScope,
    private val selectedLeague: MutableState<League?>,
    private val tier: ChampionshipTier,
    private val apiService: LeagueApiService,
    private val tierDriversByTierId: MutableState<Map<Long, List<ChampionshipTierDriver>>>,
) : (Long) -> Unit {
    override fun invoke(driverId: Long) {
        // launch returns at once, so invoke does not wait for the removal; repeated calls start
        // independent coroutines, and the result shows up only through tierDriversByTierId.
        coroutineScope.launch {
            removeDriverFromTier(
                selectedLeague = selectedLeague,
                tier = tier,
                apiService = apiService,
                driverId = driverId,
                tierDriversByTierId = tierDriversByTierId,
            )
        }
    }
}
