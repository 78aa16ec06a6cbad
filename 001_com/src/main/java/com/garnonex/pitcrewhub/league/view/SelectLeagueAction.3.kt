/*
 * Callback that, when run, stores its league in the shared selected-league state, overwriting any
 * earlier selection.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

internal class SelectLeagueAction(
    private val league: com.garnonex.pitcrewhub.league.model.League,
    private val selectedLeague: MutableState<com.garnonex.pitcrewhub.league.model.League?>,
) : () -> Unit {
    override fun invoke() {
        selectedLeague.value = league
    }
}
