/*
 * Opens the edit dialog for one league by copying its name and logo into the shared edit states.
 * saveLeagueEdit later reads these same states, so this must run before a save.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.League

internal class EditLeagueAction(
    private val league: League,
    private val showEditDialogState: MutableState<League?>,
    private val editLeagueNameState: MutableState<String>,
    private val editLeagueUploadedLogoState: MutableState<String?>,
    private val editLeagueWebUrlState: MutableState<String>,
    private val errorMsgState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showEditDialogState.value = league
        editLeagueNameState.value = league.name
        // A data URI is an uploaded logo; anything else is treated as a web URL.
        if (league.logoUrl?.startsWith("data:") == true) {
            editLeagueUploadedLogoState.value = league.logoUrl
            // Blanking the URL field keeps a URL left over from an earlier edit out of this
            // dialog.
            editLeagueWebUrlState.value = ""
        } else {
            editLeagueUploadedLogoState.value = null
            editLeagueWebUrlState.value = league.logoUrl ?: ""
        }
        // Clears any earlier error so it does not carry into the newly opened dialog.
        errorMsgState.value = null
        return Unit
    }
}
