/*
 * Marks a tier as pending deletion; deleteTierAndReload later reads deletingTier to learn which
 * tier to delete.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier

class TierDeleteAction(
    private val tier: ChampionshipTier,
    private val deletingTier: MutableState<ChampionshipTier?>,
) : () -> Unit {
    override fun invoke() {
        deletingTier.value = tier
    }
}
