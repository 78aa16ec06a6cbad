/*
 * A no-argument callback that loads one league into the edit form's Compose state when invoked. It
 * marks the league as being edited, copies its name, puts its logo into either the uploaded-logo
 * or the web-URL field, and clears any earlier error message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.league.model.League

class EditLeagueAction(
    private val league: League,
    private val editingLeague: MutableState<League?>,
    private val editLeagueName: MutableState<String>,
    private val editLeagueUploadedLogo: MutableState<String?>,
    private val editLeagueWebUrl: MutableState<String>,
    private val editLeagueErrorMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editingLeague.value = league
        editLeagueName.value = league.name
        // Uploaded logos are kept inline as data URIs; anything else is treated as a web URL
        if (league.logoUrl?.startsWith("data:") == true) {
            editLeagueUploadedLogo.value = league.logoUrl
            editLeagueWebUrl.value = ""
        } else {
            // A null logoUrl also lands here, so both logo fields end up empty: no upload and a
            // blank web URL.
            editLeagueUploadedLogo.value = null
            editLeagueWebUrl.value = league.logoUrl ?: ""
        }
        editLeagueErrorMsg.value = null
    }
}
