/*
 * A no-argument callback that stores one fixed league as the current selection in shared Compose
 * state each time it runs.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.league.model.League

class SelectLeagueAction(
    private val league: League,
    private val selectedLeague: MutableState<League?>
) : () -> Unit {
    override fun invoke() {
        selectedLeague.value = league
    }
}
