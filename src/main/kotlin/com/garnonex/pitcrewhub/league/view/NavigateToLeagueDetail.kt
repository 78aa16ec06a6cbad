/*
 * Click handler that navigates to a league's detail screen by its id; a league with no id does
 * nothing.
 */
package com.garnonex.pitcrewhub.league.view

import com.garnonex.pitcrewhub.league.model.League

internal class NavigateToLeagueDetail(
    private val league: League,
    private val onNavigateToDetail: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        league.id?.let { onNavigateToDetail(it) }
        return Unit
    }
}
