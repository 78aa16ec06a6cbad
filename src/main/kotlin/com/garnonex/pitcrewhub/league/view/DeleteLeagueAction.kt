/*
 * Click handler that only marks a league as pending deletion in the confirm state; nothing is
 * deleted until deleteLeagueConfirmed runs on that state.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League

internal class DeleteLeagueAction(
    private val league: League,
    private val showDeleteConfirmState: MutableState<League?>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmState.value = league
        return Unit
    }
}
