/*
 * Records which driver is pending deletion when invoked, by writing it into the shared Compose
 * state.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.LeagueDriver

internal class DeleteDriverAction(
    private val driver: LeagueDriver,
    private val deletingDriver: MutableState<LeagueDriver?>,
) : () -> Unit {
    override fun invoke() {
        deletingDriver.value = driver
    }
}
