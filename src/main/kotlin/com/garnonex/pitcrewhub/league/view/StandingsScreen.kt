package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.Edit
import com.garnonex.pitcrewhub.pickImageFileBase64

@Composable
fun StandingsScreen(
    apiService: LeagueApiService,
    onBack: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // All of this state uses remember, not rememberSaveable, so it is lost when the activity is
    // recreated.
    var leagues by remember { mutableStateOf<List<League>>(emptyList()) }
    var championships by remember { mutableStateOf<List<Championship>>(emptyList()) }
    var selectedLeague by remember { mutableStateOf<League?>(null) }
    var selectedChampionship by remember { mutableStateOf<Championship?>(null) }
    // This starts as true, so the spinner shows before the first fetch returns, not an empty list.
    var isLoadingLeagues by remember { mutableStateOf(true) }
    var isLoadingChampionships by remember { mutableStateOf(false) }
    var showCreateLeagueDialog by remember { mutableStateOf(false) }
    var newLeagueName by remember { mutableStateOf("") }
    var newLeagueUploadedLogo by remember { mutableStateOf<String?>(null) }
    var newLeagueWebUrl by remember { mutableStateOf("") }
    var isCreatingLeague by remember { mutableStateOf(false) }
    var leagueErrorMsg by remember { mutableStateOf<String?>(null) }
    
    // Edit League
    var editingLeague by remember { mutableStateOf<League?>(null) }
    var editLeagueName by remember { mutableStateOf("") }
    var editLeagueUploadedLogo by remember { mutableStateOf<String?>(null) }
    var editLeagueWebUrl by remember { mutableStateOf("") }
    var isUpdatingLeague by remember { mutableStateOf(false) }
    var editLeagueErrorMsg by remember { mutableStateOf<String?>(null) }

    // Load leagues on start
    LaunchedEffect(Unit) {
        // This runs once when the screen enters composition. Later changes reload the list
        // themselves.
        leagues = apiService.getAllLeagues()
        isLoadingLeagues = false
    }

    // When selecting a league, show championships
    LaunchedEffect(selectedLeague) {
        // Going back sets the selection to null, and then this effect does nothing, so the old
        // championships list stays in state until another league is chosen.
        if (selectedLeague != null) {
            isLoadingChampionships = true
            // A league that is chosen must carry an id, because a null id throws here. This effect
            // only runs when the selection changes, so choosing a different league cancels any
            // load still running for the one before.
            championships = apiService.getChampionships(selectedLeague!!.id!!)
            // The championship is cleared after each load, so a championship from the previous
            // league can never stay selected.
            selectedChampionship = null
            isLoadingChampionships = false
        }
    }

    // When selecting a championship, show its standings
    if (selectedChampionship != null) {
        // This view replaces the whole screen, dialogs included. Its back action clears only the
        // championship, so the user returns to the same league's championship list.
        ChampionshipStandingsScreen(
            championship = selectedChampionship!!,
            apiService = apiService,
            onBack = { selectedChampionship = null }
        )
    } else {
        // Show create league dialog
        if (showCreateLeagueDialog) {
            AlertDialog(
                onDismissRequest = { 
                    showCreateLeagueDialog = false
                    newLeagueName = ""
                    newLeagueUploadedLogo = null
                    newLeagueWebUrl = ""
                    leagueErrorMsg = null
                },
                title = { Text("Create New League") },
                text = {
                    Column {
                        if (leagueErrorMsg != null) {
                            Text(text = leagueErrorMsg!!, color = Color(0xFFD32F2F), fontSize = 12.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        Text("Tell us a bit about your league, or join one that already exists.")
                        Spacer(modifier = Modifier.height(8.dp))
                        // Typing clears the error, so a stale message does not stay while the name
                        // is being fixed.
                        OutlinedTextField(value = newLeagueName, onValueChange = { newLeagueName = it; leagueErrorMsg = null }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Button(onClick = { coroutineScope.launch { uploadLogoFile { newLeagueUploadedLogo = it } } }) { Text("Pick Image") }
                            // Shown once a logo image has been picked.
                            if (newLeagueUploadedLogo != null) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Image ready to upload ✓", color = Color.Green)
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(value = newLeagueWebUrl, onValueChange = { newLeagueWebUrl = it }, label = { Text("Website URL (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            if (newLeagueName.isBlank()) {
                                // A name made only of whitespace is rejected. A name that passes
                                // is sent as typed, with no trimming.
                                leagueErrorMsg = "League name is required"
                            } else {
                                coroutineScope.launch {
                                    // While this flag is set, the confirm button is disabled,
                                    // which blocks a second create during the request.
                                    isCreatingLeague = true
                                    try {
                                        // A blank URL is sent as null, so "   " becomes null and
                                        // "a.com" is sent as it is.
                                        val created = apiService.createLeague(
                                            League(name = newLeagueName, logoUrl = newLeagueUploadedLogo ?: newLeagueWebUrl.ifBlank { null })
                                        )
                                        // The list is fetched again instead of adding the result,
                                        // so order and contents match the server.
                                        leagues = apiService.getAllLeagues()
                                        // Selecting the new league moves the screen to its
                                        // championship list and starts that load through the keyed
                                        // effect above.
                                        selectedLeague = created
                                        // The dialog closes only after success. On failure it
                                        // stays open and shows the error.
                                        showCreateLeagueDialog = false
                                        newLeagueName = ""
                                        newLeagueUploadedLogo = null
                                        newLeagueWebUrl = ""
                                    } catch (e: Exception) {
                                        // An exception with no message falls back to a fixed text,
                                        // so the error line is never empty.
                                        leagueErrorMsg = e.message ?: "Could not create league"
                                    } finally {
                                        // This runs on success and on failure alike, so the button
                                        // is always enabled again.
                                        isCreatingLeague = false
                                    }
                                }
                            }
                        },
                        enabled = !isCreatingLeague
                    ) {
                        Text(if (isCreatingLeague) "Creating..." else "Create")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showCreateLeagueDialog = false
                        newLeagueName = ""
                        newLeagueUploadedLogo = null
                        newLeagueWebUrl = ""
                        leagueErrorMsg = null
                    }) {
                        Text("Cancel")
                    }
                },
                containerColor = Color(0xFF1E293B)
            )
        }

        // Show edit league dialog
        if (editingLeague != null) {
            AlertDialog(
                onDismissRequest = { 
                    editingLeague = null
                    editLeagueName = ""
                    editLeagueUploadedLogo = null
                    editLeagueWebUrl = ""
                    editLeagueErrorMsg = null
                },
                title = { Text("Edit League Image") },
                text = {
                    Column {
                        if (editLeagueErrorMsg != null) {
                            Text(text = editLeagueErrorMsg!!, color = Color(0xFFD32F2F), fontSize = 12.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        Text("Change the league image and/or website URL:")
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(value = editLeagueName, onValueChange = { editLeagueName = it; editLeagueErrorMsg = null }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Button(onClick = { coroutineScope.launch { uploadLogoFile { editLeagueUploadedLogo = it } } }) { Text("Pick Image") }
                            if (editLeagueUploadedLogo != null) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Image ready to upload ✓", color = Color.Green)
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = editLeagueWebUrl, 
                            onValueChange = { editLeagueWebUrl = it }, 
                            label = { Text("Website URL (optional)") }, 
                            singleLine = true, 
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            val leagueId = editingLeague?.id
                            if (editLeagueName.isBlank()) {
                                // If the league has no id, the click does nothing and the dialog
                                // stays open.
                                editLeagueErrorMsg = "League name is required"
                            } else if (leagueId != null) {
                                coroutineScope.launch {
                                    // This disables Save while the update is running, so the same
                                    // edit is not sent twice.
                                    isUpdatingLeague = true
                                    try {
                                        val updated = apiService.updateLeague(
                                            editingLeague!!.copy(name = editLeagueName, logoUrl = editLeagueUploadedLogo ?: editLeagueWebUrl.ifBlank { null })
                                        )
                                        leagues = apiService.getAllLeagues()
                                        // The selection is replaced only when the edited league is
                                        // the one being viewed, so its header shows the new name.
                                        // A replacement that differs from the old value restarts
                                        // the effect keyed on selectedLeague, which reloads
                                        // championships.
                                        if (selectedLeague?.id == leagueId) {
                                            selectedLeague = updated
                                        }
                                        editingLeague = null
                                    } catch (e: Exception) {
                                        editLeagueErrorMsg = e.message ?: "Could not update league"
                                    } finally {
                                        isUpdatingLeague = false
                                    }
                                }
                            }
                        },
                        enabled = !isUpdatingLeague
                    ) {
                        Text(if (isUpdatingLeague) "Saving..." else "Save")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        editingLeague = null
                        editLeagueName = ""
                        editLeagueUploadedLogo = null
                        editLeagueWebUrl = ""
                        editLeagueErrorMsg = null
                    }) {
                        Text("Cancel")
                    }
                },
                containerColor = Color(0xFF1E293B)
            )
        }

        Scaffold(
            containerColor = Color(0xFF0F172A),
            contentColor = Color.White,
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                // With no league selected this shows the league list; otherwise it shows that
                // league's championships.
                if (selectedLeague == null) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text("Leagues", fontSize = 22.sp, modifier = Modifier.weight(1f))
                        Button(onClick = { showCreateLeagueDialog = true }) { Text("New League") }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    if (isLoadingLeagues) {
                        CircularProgressIndicator()
                    } else {
                        LazyColumn {
                            items(leagues) { league ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectedLeague = league }
                                        .padding(vertical = 8.dp)
                                ) {
                                    // A league with a null name is shown as an empty row, which
                                    // can still be clicked.
                                    Text(league.name.orEmpty(), modifier = Modifier.weight(1f))
                                    TextButton(onClick = {
                                        editingLeague = league
                                        editLeagueName = league.name.orEmpty()
                                        editLeagueUploadedLogo = null
                                        editLeagueWebUrl = league.logoUrl.orEmpty()
                                        editLeagueErrorMsg = null
                                    }) {
                                        Text("Edit")
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        // Only the league is cleared here. The effect ignores null, so no request
                        // is made.
                        TextButton(onClick = { selectedLeague = null }) { Text("Back") }
                        Text(selectedLeague?.name.orEmpty(), fontSize = 22.sp)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    if (isLoadingChampionships) {
                        CircularProgressIndicator()
                    } else {
                        LazyColumn {
                            items(championships) { championship ->
                                Text(
                                    championship.name.orEmpty(),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectedChampionship = championship }
                                        .padding(vertical = 8.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}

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
    leagueErrorMsgState: MutableState<String?>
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
    editLeagueErrorMsgState: MutableState<String?>
) {
    // A blank or whitespace-only name makes the click a no-op: nothing is launched and no error
    // message is set.
    if (editLeagueNameState.value.isNotBlank()) {
        // The update call runs in the caller's scope, so this returns before it finishes and a
        // second click can start another launch.
        coroutineScope.launch {
            updateLeagueAction(apiService, isUpdatingLeagueState, editLeagueUploadedLogoState, editLeagueWebUrlState, editingLeagueState, editLeagueNameState, leaguesState, selectedLeagueState, editLeagueErrorMsgState)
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

// One row per league; selecting a row selects the league, editing fills the edit-dialog state.
private fun LazyListScope.leagueItems(
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    editingLeague: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueErrorMsg: MutableState<String?>
) {
    // A row is highlighted when its League equals the current selection, so highlighting follows
    // League's own equality. Edit clears any uploaded logo and old error so leftovers from an
    // earlier dialog never show. A null web URL becomes an empty string for the text field.
    items(getLeagues(leagues)) { league ->
        LeagueListItem(
            league = league,
            isSelected = league == getSelectedLeague(selectedLeague),
            onClick = { setSelectedLeague(selectedLeague, league) },
            onEditClick = {
                editingLeague.value = league
                editLeagueName.value = league.name
                editLeagueUploadedLogo.value = null
                editLeagueWebUrl.value = league.logoUrl ?: ""
                editLeagueErrorMsg.value = null
            }
        )
    }
}

@Composable
private fun ColumnScope.noLeaguesContent(
    showCreateLeagueDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "No leagues found yet.",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))
        // Only sets the flag; the dialog reacts to showCreateLeagueDialog. The hand icon appears
        // only when a pointer hovers.
        Button(
            onClick = { showCreateLeagueDialog.value = true },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF59E0B),
                contentColor = Color.White
            ),
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        ) {
            Text("Create New League")
        }
    }
}

/**
 * These getters only read value; a read during composition makes the caller recompose on later
 * writes.
 */
private fun getLeagues(leagues: MutableState<List<League>>): List<League> = leagues.value

/**
 * Replaces the whole list. Compose sees the assignment to value, so readers recompose; changing
 * the old list in place would not notify them.
 */
internal fun setLeagues(leagues: MutableState<List<League>>, list: List<League>) {
    leagues.value = list
}

private fun getChampionships(championships: MutableState<List<Championship>>): List<Championship> =
    championships.value

private fun setChampionships(championships: MutableState<List<Championship>>, list: List<Championship>) {
    championships.value = list
}

internal fun getSelectedLeague(selectedLeague: MutableState<League?>): League? = selectedLeague.value

/**
 * Passing null clears the selection, so no row is highlighted.
 */
internal fun setSelectedLeague(selectedLeague: MutableState<League?>, league: League?) {
    selectedLeague.value = league
}

private fun getSelectedChampionship(selectedChampionship: MutableState<Championship?>): Championship? =
    selectedChampionship.value

internal fun setSelectedChampionship(
    selectedChampionship: MutableState<Championship?>,
    championship: Championship?
) {
    // Passing null clears the championship selection.
    selectedChampionship.value = championship
}

private fun isLoadingLeagues(isLoadingLeagues: MutableState<Boolean>): Boolean = isLoadingLeagues.value

private fun setLoadingLeagues(isLoadingLeagues: MutableState<Boolean>, value: Boolean) {
    isLoadingLeagues.value = value
}

private fun isLoadingChampionships(isLoadingChampionships: MutableState<Boolean>): Boolean =
    isLoadingChampionships.value

private fun setLoadingChampionships(isLoadingChampionships: MutableState<Boolean>, value: Boolean) {
    isLoadingChampionships.value = value
}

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
                onCreateLeagueClick(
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
        createLeagueButtonLabel(isCreatingLeague)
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

// Lays out the league name and logo fields, their buttons and the web address field with its error line.
@Composable
private fun StandingsScreenContent(
    newLeagueUploadedLogo: MutableState<String?>,
    newLeagueWebUrl: MutableState<String>,
    newLeagueName: MutableState<String>,
    coroutineScope: CoroutineScope,
    leagueErrorMsg: MutableState<String?>,
) {
    // Form for a brand new league: a name and an optional logo.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Enter a name and optional logo for your league:",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyMedium,
        )

        // An uploaded logo wins over one taken from the web address.
        val activeNewLogo = newLeagueUploadedLogo.value
            ?: newLeagueWebUrl.value.trim().takeIf { it.isNotBlank() }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar reads the chosen logo and the typed name here, so editing the name, the
            // address or the upload redraws it.
            LeagueLogoAvatar(activeNewLogo, newLeagueName.value, 56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The upload runs in the given coroutine scope rather than inside the click
                // handler, and its result lands in newLeagueUploadedLogo, which redraws the
                // avatar.
                Button(
                    onClick = { coroutineScope.launch { pickNewLeagueLogo(newLeagueUploadedLogo) } },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF334155),
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) { uploadLogoButtonContent(newLeagueUploadedLogo) }
                // Removing the upload lets a non-blank web address become the logo source again on
                // the next recomposition.
                if (newLeagueUploadedLogo.value != null) {
                    TextButton(
                        onClick = {
                            newLeagueUploadedLogo.value = null
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                    ) { Text("Remove logo", color = Color(0xFFCC5555)) }
                }
            }
        }

        OutlinedTextField(
            value = newLeagueName.value,
            onValueChange = {
                newLeagueName.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("League name") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFF59E0B),
                focusedBorderColor = Color(0xFFF59E0B),
            ),
        )

        OutlinedTextField(
            value = newLeagueWebUrl.value,
            onValueChange = { url ->
                newLeagueWebUrl.value = url
                if (url.trim().isNotBlank() && newLeagueUploadedLogo.value != null) {
                    // Typing a non-blank web address drops any uploaded logo, so the logo always
                    // comes from one source. Clearing the address again does not bring the upload
                    // back.
                    newLeagueUploadedLogo.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Column {
                    Text("League web address")
                    // The hint about fetching a logo from the address shows only while nothing is
                    // uploaded, because an upload would be used instead.
                    if (newLeagueUploadedLogo.value == null) {
                        Text("e.g. www.league.example. If provided, we'll try to automatically retrieve their logo", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            placeholder = { Text("www.league.example") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFF59E0B),
                focusedBorderColor = Color(0xFFF59E0B),
            ),
        )

        // The error line takes space only while a message is set; a null message leaves no gap in
        // the column.
        leagueErrorMsg.value?.let {
            Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// The save button of the league editor and the cancel button that resets the edit fields.
// The helpers below are declared elsewhere in this file and are used here with these signatures:
//   private fun setEditingLeague(editingLeague: MutableState<League?>, league: League?)
//   private fun getEditLeagueName(editLeagueName: MutableState<String>): String
//   private fun setEditLeagueName(editLeagueName: MutableState<String>, s: String)
//   private fun setEditLeagueUploadedLogo(editLeagueUploadedLogo: MutableState<String?>, s: String?)
//   private fun setEditLeagueWebUrl(editLeagueWebUrl: MutableState<String>, s: String)
//   private fun getIsUpdatingLeague(isUpdatingLeague: MutableState<Boolean>): Boolean
//   private fun setEditLeagueErrorMsg(editLeagueErrorMsg: MutableState<String?>, s: String?)
//   private fun RowScope.saveChangesButtonLabel(isUpdatingLeague: MutableState<Boolean>)
//   private fun onUpdateLeagueClick(scope, editLeagueName, apiService, isUpdatingLeague, editLeagueUploadedLogo,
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
            onUpdateLeagueClick(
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
        enabled = !getIsUpdatingLeague(isUpdatingLeague) && getEditLeagueName(editLeagueName).isNotBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFF59E0B),
            contentColor = Color.White,
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
    ) { saveChangesButtonLabel(isUpdatingLeague) }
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
            setEditingLeague(editingLeague, null)
            setEditLeagueName(editLeagueName, "")
            setEditLeagueUploadedLogo(editLeagueUploadedLogo, null)
            setEditLeagueWebUrl(editLeagueWebUrl, "")
            setEditLeagueErrorMsg(editLeagueErrorMsg, null)
        },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
    ) { Text("Cancel") }
}

@Composable
private fun leagueEditPanel(
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueName: MutableState<String>,
    coroutineScope: CoroutineScope,
    editLeagueErrorMsg: MutableState<String?>,
) {
    // These delegates write straight into the caller's MutableState objects, so every edit here is
    // visible to the owner without a separate callback.
    var uploadedLogo by editLeagueUploadedLogo
    var webUrl by editLeagueWebUrl
    var name by editLeagueName
    // This one is read-only: the panel shows the error but never sets or clears it.
    val errorMsg by editLeagueErrorMsg

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Update the league name and customize the logo:",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Live preview of the logo being edited (uploaded image preferred,
        // else the typed URL) plus a button that picks an image to upload.
        val previewLogo = (uploadedLogo ?: webUrl.trim().ifBlank { null })
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preview logo is null when nothing is uploaded and the URL is empty or only
            // whitespace. The URL is trimmed for the preview only; webUrl keeps the spaces as
            // typed.
            LeagueLogoAvatar(
                logoUrl = previewLogo,
                leagueName = name,
                size = 56.dp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // This coroutine runs on the caller's scope, so the picked image is
                            // written back into the caller's state. A null result leaves any
                            // current upload in place.
                            pickImageFileBase64()?.let { uploadedLogo = it }
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF334155),
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        if (uploadedLogo != null) "Change image" else "Browse image",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Removing the upload makes the preview fall back to the typed URL, if there is
                // one.
                if (uploadedLogo != null) {
                    TextButton(
                        onClick = { uploadedLogo = null },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                    ) { Text("Remove upload", style = MaterialTheme.typography.labelSmall, color = Color(0xFFFB8500)) }
                }
            }
        }
        // The name is stored exactly as typed; no trimming or validation happens in this panel.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("League name") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFFF59E0B),
                cursorColor = Color(0xFFF59E0B),
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = webUrl,
            onValueChange = {
                webUrl = it
                // A typed URL replaces any uploaded image.
                uploadedLogo = null
            },
            label = {
                Text(if (uploadedLogo != null) "Logo URL" else "Or paste a logo URL (optional)")
            },
            placeholder = { Text("https://…") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFFF59E0B),
                cursorColor = Color(0xFFF59E0B),
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line takes up space only while a message is set.
        errorMsg?.let {
            Text(text = it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun StandingsContent(
    selectedLeague: MutableState<League?>, isLoadingChampionships: MutableState<Boolean>, championships: MutableState<List<Championship>>, selectedChampionship: MutableState<Championship?>, leagues: MutableState<List<League>>, showCreateLeagueDialog: MutableState<Boolean>, isLoadingLeagues: MutableState<Boolean>, editingLeague: MutableState<League?>, editLeagueName: MutableState<String>, editLeagueUploadedLogo: MutableState<String?>, editLeagueWebUrl: MutableState<String>, editLeagueErrorMsg: MutableState<String?>, padding: PaddingValues
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (getSelectedLeague(selectedLeague) != null) {
            // --- Championships View ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { setSelectedLeague(selectedLeague, null) },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        Icons.Default.ArrowBack, 
                        contentDescription = "Back to Leagues", 
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The !! depends on the check that opens this branch, which only enters when this
                // same read returned non-null.
                val league = getSelectedLeague(selectedLeague)!!
                Text(
                    text = "${league.name} - Championships",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Loading is checked before emptiness, so the empty message never shows while
            // championships are still loading.
            if (isLoadingChampionships(isLoadingChampionships)) {
                // align overrides the column's Start alignment for the spinner alone, centring it
                // while the headings stay left-aligned.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFFF59E0B)
                )
            } else if (getChampionships(championships).isEmpty()) {
                Text("No championships found in this league.", color = Color.LightGray)
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The LazyListScope is passed on so the helper can add the item rows itself.
                    championshipItems(championships, selectedChampionship, this)
                }
            }
        } else {
            // --- Leagues View ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (getLeagues(leagues).isEmpty()) "Create your First League" else "Select a League",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                // The create button is shown in every league state, including loading and empty,
                // and only raises the dialog flag.
                Button(
                    onClick = { setShowCreateLeagueDialog(showCreateLeagueDialog, true) },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF59E0B),
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Default.AddCircle, contentDescription = "Create League")
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("New League")
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            if (isLoadingLeagues(isLoadingLeagues)) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFFF59E0B)
                )
            } else if (getLeagues(leagues).isEmpty()) {
                // The empty state is reached only after loading ends with no leagues.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                ) {
                    noLeaguesContent(showCreateLeagueDialog)
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    leagueItems(leagues, selectedLeague, editingLeague, editLeagueName, editLeagueUploadedLogo, editLeagueWebUrl, editLeagueErrorMsg)
                }
            }
        }
    }
}

/** One championship card of the standings list; a click selects it. */
@Composable
private fun championshipItem(champ: Championship, selectedChampionship: MutableState<Championship?>) {
    Card(
        onClick = SelectChampionshipAction(champ, selectedChampionship),
        modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) { ChampionshipCardContent(champ) }
}

/** One league card of the standings list, outlined while selected, with an edit button. */
@Composable
private fun LeagueListItem(league: League, isSelected: Boolean, onClick: () -> Unit, onEditClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
        border = if (isSelected) BorderStroke(1.dp, Color(0xFFF59E0B)) else null
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            LeagueLogoAvatar(league.logoUrl, league.name, 48.dp)
            Spacer(modifier = Modifier.width(16.dp))
            Text(league.name, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onEditClick) { Icon(Icons.Default.Edit, contentDescription = "Edit league", tint = Color.White) }
        }
    }
}
