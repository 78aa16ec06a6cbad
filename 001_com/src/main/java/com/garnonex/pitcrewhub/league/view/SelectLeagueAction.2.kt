/*
 * Turns one league into a no-argument callback that selects it in shared Compose state.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League

internal class SelectLeagueAction(
    private val league: League,
    private val selectedLeague: MutableState<League?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier selection; repeated calls leave the same league selected.
        selectedLeague.value = league
    }
}
