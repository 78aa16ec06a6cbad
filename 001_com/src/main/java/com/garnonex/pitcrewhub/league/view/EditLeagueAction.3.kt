/*
 * Callback that, when run, copies an existing league into the shared edit-form states and clears
 * any earlier error, so the form opens filled in.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

internal class EditLeagueAction(
    private val league: com.garnonex.pitcrewhub.league.model.League,
    private val editingLeague: MutableState<com.garnonex.pitcrewhub.league.model.League?>,
    private val editLeagueName: MutableState<String>,
    private val editLeagueUploadedLogo: MutableState<String?>,
    private val editLeagueWebUrl: MutableState<String>,
    private val editLeagueErrorMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingLeague.value = league
        editLeagueName.value = league.name
        // A "data:" URI is an uploaded logo; anything else is treated as a web URL
        if (league.logoUrl?.startsWith("data:") == true) {
            editLeagueUploadedLogo.value = league.logoUrl
            // Only one of the two logo fields holds the logo; the other is cleared.
            editLeagueWebUrl.value = ""
        } else {
            editLeagueUploadedLogo.value = null
            // A null logoUrl takes this branch and leaves the URL field empty.
            editLeagueWebUrl.value = league.logoUrl ?: ""
        }
        // Reset last so an error from an earlier edit does not carry over.
        editLeagueErrorMsg.value = null
    }
}
