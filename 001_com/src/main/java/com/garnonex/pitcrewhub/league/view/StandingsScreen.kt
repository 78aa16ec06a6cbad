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
    var newLeagueUploadedLogo by remember { mutableStateOf<Any?>(null) }
    var newLeagueWebUrl by remember { mutableStateOf("") }
    var isCreatingLeague by remember { mutableStateOf(false) }
    var leagueErrorMsg by remember { mutableStateOf<String?>(null) }
    
    // Edit League
    var editingLeague by remember { mutableStateOf<League?>(null) }
    var editLeagueName by remember { mutableStateOf("") }
    var editLeagueUploadedLogo by remember { mutableStateOf<Any?>(null) }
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
                            ImagePicker(onImagePicked = { imageData ->
                                if (imageData is Uri) {
                                    // A Uri is only marked as selected, not read here
                                    coroutineScope.launch {
                                        // The logo state is typed Any?, so createLeague receives
                                        // either the picked bytes or this marker string.
                                        newLeagueUploadedLogo = "Uri selected"
                                    }
                                } else if (imageData is ByteArray) {
                                    newLeagueUploadedLogo = imageData
                                }
                            }) {
                                Button(onClick = { }) { Text("Pick Image") }
                            }
                            // Any non-null value shows this text, whether it is the marker string
                            // or real bytes.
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
                                            newLeagueName,
                                            newLeagueUploadedLogo,
                                            newLeagueWebUrl.ifBlank { null }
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
                            ImagePicker(onImagePicked = { imageData ->
                                if (imageData is Uri) {
                                    coroutineScope.launch {
                                        editLeagueUploadedLogo = "Uri selected"
                                    }
                                } else if (imageData is ByteArray) {
                                    editLeagueUploadedLogo = imageData
                                }
                            }) {
                                Button(onClick = { }) { Text("Pick Image") }
                            }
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
                                            leagueId,
                                            editLeagueName,
                                            editLeagueUploadedLogo,
                                            editLeagueWebUrl.ifBlank { null }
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
                                        editLeagueWebUrl = league.webUrl.orEmpty()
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
