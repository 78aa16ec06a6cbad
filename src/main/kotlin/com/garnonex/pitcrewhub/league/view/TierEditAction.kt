/*
 * Starts editing a tier by recording it as the one being edited and prefilling the name field with
 * its current name.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier

class TierEditAction(
    private val tier: ChampionshipTier,
    private val editingTier: MutableState<ChampionshipTier?>,
    private val editTierName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingTier.value = tier
        editTierName.value = tier.name
    }
}
