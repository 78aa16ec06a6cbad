/*
 * A reusable callback with no arguments that, when invoked, stores its captured championship into
 * the shared selection state.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.Championship

class SelectChampionshipAction(
    private val champ: Championship,
    private val selectedChampionship: MutableState<Championship?>,
) : () -> Unit {
    override fun invoke() {
        selectedChampionship.value = champ
    }
}
