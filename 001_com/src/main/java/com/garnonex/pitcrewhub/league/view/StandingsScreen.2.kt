package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onCreateLeagueClick(
    coroutineScope: CoroutineScope,
    newLeagueNameState: MutableState<String>,
    apiService: LeagueApiService,
    isCreatingLeagueState: MutableState<Boolean>,
    newLeagueUploadedLogoState: MutableState<String?>,
    newLeagueWebUrlState: MutableState<String>,
    leaguesState: MutableState<List<League>>,
    selectedLeagueState: MutableState<League?>,
    showCreateLeagueDialogState: MutableState<Boolean>,
    leagueErrorMsgState: MutableState<String>
) {
    // A blank or whitespace-only name makes the click a no-op: nothing is launched and no error
    // message is set.
    if (newLeagueNameState.value.isNotBlank()) {
        // The create call runs in the caller's scope, so this returns before it finishes and a
        // second click can start another launch.
        coroutineScope.launch {
            createLeague(apiService, isCreatingLeagueState, newLeagueUploadedLogoState, newLeagueWebUrlState, newLeagueNameState, leaguesState, selectedLeagueState, showCreateLeagueDialogState, leagueErrorMsgState)
        }
    }
}

@Composable
private fun RowScope.createLeagueButtonLabel(isCreatingLeagueState: MutableState<Boolean>) {
    Text(
        if (isCreatingLeagueState.value) "Creating..." else "Create League",
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.uploadLogoButtonContent(newLeagueUploadedLogoState: MutableState<String?>) {
    // The icon is decorative; the text beside it is what screen readers announce.
    Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFF59E0B))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        if (newLeagueUploadedLogoState.value != null) "Replace File" else "Upload Logo File",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private fun onNewLeagueNameChange(newLeagueNameState: MutableState<String>, it: String) {
    newLeagueNameState.value = it
}

/**
 * Blank input leaves any uploaded logo in place, so clearing the URL field never removes or
 * restores a file.
 */
private fun onNewLeagueWebUrlChange(newLeagueWebUrlState: MutableState<String>, newLeagueUploadedLogoState: MutableState<String?>, it: String) {
    newLeagueWebUrlState.value = it
    // A typed web URL replaces any uploaded logo file.
    if (it.isNotBlank()) newLeagueUploadedLogoState.value = null
}

/**
 * The label warns that a logo file is set, since typing a URL here will discard it.
 */
@Composable
private fun newLeagueWebUrlLabel(newLeagueUploadedLogoState: MutableState<String?>) {
    Text(
        if (newLeagueUploadedLogoState.value != null) "Logo Web URL (file upload active)" else "Logo Web URL (optional)",
        color = Color.Gray
    )
}

private fun onUpdateLeagueClick(
    coroutineScope: CoroutineScope,
    editLeagueNameState: MutableState<String>,
    apiService: LeagueApiService,
    isUpdatingLeagueState: MutableState<Boolean>,
    editLeagueUploadedLogoState: MutableState<String?>,
    editLeagueWebUrlState: MutableState<String>,
    editingLeagueState: MutableState<League?>,
    leaguesState: MutableState<List<League>>,
    selectedLeagueState: MutableState<League?>,
    editLeagueErrorMsgState: MutableState<String>
) {
    // A blank or whitespace-only name makes the click a no-op: nothing is launched and no error
    // message is set.
    if (editLeagueNameState.value.isNotBlank()) {
        // The update call runs in the caller's scope, so this returns before it finishes and a
        // second click can start another launch.
        coroutineScope.launch {
            updateLeague(apiService, isUpdatingLeagueState, editLeagueUploadedLogoState, editLeagueWebUrlState, editingLeagueState, editLeagueNameState, leaguesState, selectedLeagueState, editLeagueErrorMsgState)
        }
    }
}

@Composable
private fun RowScope.saveChangesButtonLabel(isUpdatingLeagueState: MutableState<Boolean>) {
    Text(
        if (isUpdatingLeagueState.value) "Saving..." else "Save Changes",
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.editUploadLogoButtonContent(editLeagueUploadedLogoState: MutableState<String?>) {
    Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFF59E0B))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        if (editLeagueUploadedLogoState.value != null) "Replace File" else "Upload Logo File",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private fun onEditLeagueNameChange(editLeagueNameState: MutableState<String>, it: String) {
    editLeagueNameState.value = it
}

/**
 * Blank input leaves any uploaded logo in place, so clearing the URL field never removes or
 * restores a file.
 */
private fun onEditLeagueWebUrlChange(editLeagueWebUrlState: MutableState<String>, editLeagueUploadedLogoState: MutableState<String?>, it: String) {
    editLeagueWebUrlState.value = it
    // A typed web URL replaces any uploaded logo file.
    if (it.isNotBlank()) editLeagueUploadedLogoState.value = null
}

@Composable
private fun editLeagueWebUrlLabel(editLeagueUploadedLogoState: MutableState<String?>) {
    Text(
        if (editLeagueUploadedLogoState.value != null) "Logo Web URL (file upload active)" else "Logo Web URL (optional)",
        color = Color.Gray
    )
}

private fun championshipItems(
    championshipsState: MutableState<List<Championship>>,
    selectedChampionshipState: MutableState<Championship?>,
    lazyColumn: LazyListScope
) {
    // No key is passed, so rows are tracked by position and their state follows the index when the
    // list changes.
    lazyColumn.items(championshipsState.value) { championship ->
        championshipItem(championship, selectedChampionshipState)
    }
}
