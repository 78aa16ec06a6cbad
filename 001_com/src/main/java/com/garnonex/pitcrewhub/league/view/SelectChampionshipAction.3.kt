/*
 * Callback that, when run, stores its championship as the selected one in shared state, replacing
 * any earlier selection.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

internal class SelectChampionshipAction(
    private val champ: com.garnonex.pitcrewhub.league.model.Championship,
    private val selectedChampionship: MutableState<com.garnonex.pitcrewhub.league.model.Championship?>,
) : () -> Unit {
    override fun invoke() {
        selectedChampionship.value = champ
    }
}
