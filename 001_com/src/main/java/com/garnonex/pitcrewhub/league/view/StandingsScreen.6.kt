package com.garnonex.pitcrewhub.league.view

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CoroutineScope

// The save button of the league editor and the cancel button that resets the edit fields.
// The helpers below are declared elsewhere in this file and are used here with these signatures:
//   private fun writeEditingLeague(editingLeague: MutableState<League?>, league: League?)
//   private fun readEditLeagueName(editLeagueName: MutableState<String>): String
//   private fun writeEditLeagueName(editLeagueName: MutableState<String>, s: String)
//   private fun writeEditLeagueUploadedLogo(editLeagueUploadedLogo: MutableState<String?>, s: String?)
//   private fun writeEditLeagueWebUrl(editLeagueWebUrl: MutableState<String>, s: String)
//   private fun readIsUpdatingLeague(isUpdatingLeague: MutableState<Boolean>): Boolean
//   private fun writeEditLeagueErrorMsg(editLeagueErrorMsg: MutableState<String?>, s: String?)
//   private fun SaveButtonLabel(isUpdatingLeague: MutableState<Boolean>, scope: RowScope)
//   private fun launchLeagueSave(scope, editLeagueName, apiService, isUpdatingLeague, editLeagueUploadedLogo,
//       editLeagueWebUrl, editingLeague, leagues, selectedLeague, editLeagueErrorMsg)

@Composable
private fun LeagueSaveButton(
    scope: CoroutineScope,
    apiService: LeagueApiService,
    isUpdatingLeague: MutableState<Boolean>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editingLeague: MutableState<League?>,
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    editLeagueErrorMsg: MutableState<String?>,
) {
    // Enabled only while no save is in flight and the name has a non-whitespace character, so a
    // second tap cannot start an overlapping save and a name of only spaces is never sent. The
    // label also reads isUpdatingLeague to show the in-progress state.
    Button(
        onClick = {
            launchLeagueSave(
                scope,
                editLeagueName,
                apiService,
                isUpdatingLeague,
                editLeagueUploadedLogo,
                editLeagueWebUrl,
                editingLeague,
                leagues,
                selectedLeague,
                editLeagueErrorMsg,
            )
        },
        enabled = !readIsUpdatingLeague(isUpdatingLeague) && readEditLeagueName(editLeagueName).isNotBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFF59E0B),
            contentColor = Color.White,
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
    ) { SaveButtonLabel(isUpdatingLeague, this) }
}

/**
 * Discards the current edit locally, without calling the API service, and leaves leagues and
 * selectedLeague as they were.
 */
@Composable
private fun CancelEditButton(
    editingLeague: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueErrorMsg: MutableState<String?>,
) {
    // Puts every edit field back to its empty value (null for the league, logo and error, "" for
    // name and URL), so the next edit starts with no leftover input or stale error message.
    TextButton(
        onClick = {
            writeEditingLeague(editingLeague, null)
            writeEditLeagueName(editLeagueName, "")
            writeEditLeagueUploadedLogo(editLeagueUploadedLogo, null)
            writeEditLeagueWebUrl(editLeagueWebUrl, "")
            writeEditLeagueErrorMsg(editLeagueErrorMsg, null)
        },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
    ) { Text("Cancel") }
}
