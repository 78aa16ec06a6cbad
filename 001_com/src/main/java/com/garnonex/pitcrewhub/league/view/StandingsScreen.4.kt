package com.garnonex.pitcrewhub.league.view

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CoroutineScope

/**
 * Reading .value inside a composable registers the read, so callers recompose when the holder
 * changes.
 */
private fun getShowCreateLeagueDialog(showCreateLeagueDialog: MutableState<Boolean>): Boolean =
    showCreateLeagueDialog.value

/**
 * Writes go straight to the shared holder, so every composable that read it recomposes with the
 * new value.
 */
internal fun setShowCreateLeagueDialog(showCreateLeagueDialog: MutableState<Boolean>, value: Boolean) {
    showCreateLeagueDialog.value = value
}

private fun getNewLeagueName(newLeagueName: MutableState<String>): String =
    newLeagueName.value

internal fun setNewLeagueName(newLeagueName: MutableState<String>, value: String) {
    newLeagueName.value = value
}

internal fun getNewLeagueUploadedLogo(newLeagueUploadedLogo: MutableState<String?>): String? =
    newLeagueUploadedLogo.value

internal fun setNewLeagueUploadedLogo(newLeagueUploadedLogo: MutableState<String?>, value: String?) {
    newLeagueUploadedLogo.value = value
}

internal fun getNewLeagueWebUrl(newLeagueWebUrl: MutableState<String>): String =
    newLeagueWebUrl.value

internal fun setNewLeagueWebUrl(newLeagueWebUrl: MutableState<String>, value: String) {
    newLeagueWebUrl.value = value
}

private fun getIsCreatingLeague(isCreatingLeague: MutableState<Boolean>): Boolean =
    isCreatingLeague.value

internal fun setIsCreatingLeague(isCreatingLeague: MutableState<Boolean>, value: Boolean) {
    isCreatingLeague.value = value
}

private fun getLeagueErrorMsg(leagueErrorMsg: MutableState<String?>): String? =
    leagueErrorMsg.value

internal fun setLeagueErrorMsg(leagueErrorMsg: MutableState<String?>, value: String?) {
    leagueErrorMsg.value = value
}

internal fun getEditingLeague(editingLeague: MutableState<League?>): League? =
    editingLeague.value

internal fun setEditingLeague(editingLeague: MutableState<League?>, value: League?) {
    editingLeague.value = value
}

internal fun getEditLeagueName(editLeagueName: MutableState<String>): String =
    editLeagueName.value

internal fun setEditLeagueName(editLeagueName: MutableState<String>, value: String) {
    editLeagueName.value = value
}

internal fun getEditLeagueUploadedLogo(editLeagueUploadedLogo: MutableState<String?>): String? =
    editLeagueUploadedLogo.value

internal fun setEditLeagueUploadedLogo(editLeagueUploadedLogo: MutableState<String?>, value: String?) {
    editLeagueUploadedLogo.value = value
}

internal fun getEditLeagueWebUrl(editLeagueWebUrl: MutableState<String>): String =
    editLeagueWebUrl.value

internal fun setEditLeagueWebUrl(editLeagueWebUrl: MutableState<String>, value: String) {
    editLeagueWebUrl.value = value
}

private fun getIsUpdatingLeague(isUpdatingLeague: MutableState<Boolean>): Boolean =
    isUpdatingLeague.value

internal fun setIsUpdatingLeague(isUpdatingLeague: MutableState<Boolean>, value: Boolean) {
    isUpdatingLeague.value = value
}

private fun getEditLeagueErrorMsg(editLeagueErrorMsg: MutableState<String?>): String? =
    editLeagueErrorMsg.value

internal fun setEditLeagueErrorMsg(editLeagueErrorMsg: MutableState<String?>, value: String?) {
    editLeagueErrorMsg.value = value
}

/**
 * Create button of the new-league dialog. It receives the state holders rather than their values,
 * so one set of holders is shared with the dialog fields and the cancel button.
 */
@Composable
private fun standingsCreateButton(
    coroutineScope: CoroutineScope,
    apiService: LeagueApiService,
    isCreatingLeague: MutableState<Boolean>,
    newLeagueName: MutableState<String>,
    newLeagueUploadedLogo: MutableState<String?>,
    newLeagueWebUrl: MutableState<String>,
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    showCreateLeagueDialog: MutableState<Boolean>,
    leagueErrorMsg: MutableState<String?>
) {
    // Keyed only on coroutineScope and apiService. The holders themselves are handed to
    // createLeague, so the latest name, logo and URL are read through them without rebuilding the
    // lambda on each keystroke.
    Button(
        onClick = remember(coroutineScope, apiService) {
            {
                createLeague(
                    coroutineScope,
                    newLeagueName,
                    apiService,
                    isCreatingLeague,
                    newLeagueUploadedLogo,
                    newLeagueWebUrl,
                    leagues,
                    selectedLeague,
                    showCreateLeagueDialog,
                    leagueErrorMsg
                )
            }
        },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        // Only clickable while no request is running and a name was entered
        enabled = !getIsCreatingLeague(isCreatingLeague) && !getNewLeagueName(newLeagueName).isBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFF59E0B),
            contentColor = Color.White
        )
    ) {
        // `this` is the Button's RowScope, passed on so the content is laid out inside the button
        // row.
        createLeagueButtonContent(isCreatingLeague, this)
    }
}

@Composable
private fun cancelCreateLeagueButton(
    showCreateLeagueDialog: MutableState<Boolean>,
    newLeagueName: MutableState<String>,
    newLeagueUploadedLogo: MutableState<String?>,
    newLeagueWebUrl: MutableState<String>,
    leagueErrorMsg: MutableState<String?>
) {
    // Remembered without keys, so the lambda keeps the holders from the first composition.
    TextButton(
        onClick = remember {
            {
                // Closing the dialog also clears the draft fields and the error message, so
                // reopening it starts empty instead of showing the previous input.
                setShowCreateLeagueDialog(showCreateLeagueDialog, false)
                setNewLeagueName(newLeagueName, "")
                // The logo holder is nullable, so it is reset to null rather than an empty string.
                setNewLeagueUploadedLogo(newLeagueUploadedLogo, null)
                setNewLeagueWebUrl(newLeagueWebUrl, "")
                setLeagueErrorMsg(leagueErrorMsg, null)
            }
        },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        Text("Cancel")
    }
}
