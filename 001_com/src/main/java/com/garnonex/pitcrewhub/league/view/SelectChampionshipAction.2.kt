/*
 * Packages one championship as a no-argument callback that selects it in shared Compose state.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship

internal class SelectChampionshipAction(
    private val champ: Championship,
    private val selectedChampionship: MutableState<Championship?>
) : () -> Unit {
    override fun invoke() {
        // Writing this state replaces any earlier selection and triggers recomposition of its
        // readers.
        selectedChampionship.value = champ
    }
}
