/*
 * Shows the user's leagues and hosts the edit and delete dialogs for them. A one-time effect loads
 * the list through LeagueApiService. Until that finishes the screen shows a spinner; after it,
 * either an empty hint or a lazy list of LeagueItem rows. The dialog state is created inside the
 * Scaffold content and handed to every row as MutableState holders. A non-null League in
 * showEditDialog or showDeleteConfirm is what makes the matching dialog appear. Save and delete
 * run as coroutines that pass the same holders to saveLeagueEdit and deleteLeagueConfirmed, so
 * those helpers can update the list, the error text and the dialog flags.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.launch

/**
 * Renders the dashboard. Navigation is left to the caller: a row can report a league id through
 * onNavigateToDetail, and the add button calls onNavigateToAdmin instead of opening a local
 * dialog.
 */
@Composable
fun LeagueDashboardScreen(
    apiService: LeagueApiService,
    onNavigateToDetail: (Long) -> Unit,
    onNavigateToAdmin: () -> Unit
) {
    // Click handlers cannot call suspend functions directly, so they launch here. This scope
    // belongs to the composition, so its coroutines are cancelled once the screen leaves it.
    val scope = rememberCoroutineScope()
    // The holder object is kept alongside the delegated var because the save and delete helpers
    // need the MutableState itself to replace the list.
    val leaguesState = remember { mutableStateOf<List<League>>(emptyList()) }
    var leagues by leaguesState
    // Starts as true so the first frame shows the spinner rather than the "No leagues found" text.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        // The list is replaced as a whole, and the new reference triggers recomposition of the
        // list area.
        leagues = apiService.getAllLeagues()
        isLoading = false
    }

    // The add button only navigates. New leagues enter this list only through the next
    // getAllLeagues load.
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNavigateToAdmin
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add League", tint = Color.Black)
            }
        },
        containerColor = Color(0xFF0F172A)

    ) { padding ->
        val showEditDialogState = remember { mutableStateOf<League?>(null) }
        var showEditDialog by showEditDialogState
        // All dialog state lives here so LeagueItem can open a dialog through the holders passed
        // in below. errorMsg is shared by both dialogs, so every dismiss path resets it.
        val showDeleteConfirmState = remember { mutableStateOf<League?>(null) }
        var showDeleteConfirm by showDeleteConfirmState
        val editLeagueNameState = remember { mutableStateOf("") }
        var editLeagueName by editLeagueNameState
        val editLeagueUploadedLogoState = remember { mutableStateOf<String?>(null) }
        var editLeagueUploadedLogo by editLeagueUploadedLogoState
        val editLeagueWebUrlState = remember { mutableStateOf("") }
        var editLeagueWebUrl by editLeagueWebUrlState
        val errorMsgState = remember { mutableStateOf<String?>(null) }
        var errorMsg by errorMsgState

        // The dialog stays open while a league is pending in showEditDialog, so whatever clears
        // that holder also closes the dialog.
        if (showEditDialog != null) {
            AlertDialog(
                onDismissRequest = { showEditDialog = null; editLeagueUploadedLogo = null; editLeagueWebUrl = ""; errorMsg = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The state holders are handed over because saveLeagueEdit runs
                                // outside composition and can only write back through them.
                                saveLeagueEdit(apiService, editLeagueUploadedLogoState, editLeagueWebUrlState, showEditDialogState, editLeagueNameState, leaguesState, errorMsgState)
                            }
                        }
                    ) { Text("Save", color = Color(0xFFF59E0B)) }
                },
                dismissButton = {
                    TextButton(onClick = { showEditDialog = null; editLeagueUploadedLogo = null; editLeagueWebUrl = ""; errorMsg = null }) {
                        Text("Cancel", color = Color.LightGray)
                    }
                },
                title = { Text("Edit League") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        val activeEditLogo = editLeagueUploadedLogo ?: editLeagueWebUrl.trim().takeIf { it.isNotBlank() }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The preview reads the live name and logo fields, so it follows each
                            // keystroke and each upload or clear.
                            LeagueLogoAvatar(logoUrl = activeEditLogo, leagueName = editLeagueName, size = 56.dp)
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // uploadLogoFile is a suspend call that reports its result through
                                // the callback. The callback stores it as the uploaded logo, which
                                // then outranks any typed URL in the preview.
                                Button(
                                    onClick = {
                                        scope.launch { uploadLogoFile { editLeagueUploadedLogo = it } }
                                    },
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155), contentColor = Color.White),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                                ) {
                                    Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFF59E0B))
                                    Spacer(Modifier.width(6.dp))
                                    // Once a file is stored, the label changes to offer a
                                    // replacement instead of a first upload.
                                    Text(
                                        if (editLeagueUploadedLogo != null) "Replace File" else "Upload Logo File",
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                // Clearing the file lets a non-blank URL typed earlier become the
                                // preview source again, through the fallback in activeEditLogo.
                                if (editLeagueUploadedLogo != null) {
                                    TextButton(
                                        onClick = { editLeagueUploadedLogo = null },
                                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                                    ) {
                                        Text("× Clear File", color = Color(0xFFFF4444), fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                        OutlinedTextField(
                            value = editLeagueName,
                            onValueChange = { editLeagueName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("League Name") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                cursorColor = Color(0xFFF59E0B),
                                focusedBorderColor = Color(0xFFF59E0B)
                            )
                        )
                        // Typing anything non-blank drops an uploaded file, so the most recent
                        // source wins. Emptying the field does not restore a dropped file.
                        // Uploading does not clear the URL, so a URL typed first can sit beside a
                        // later file; the label then says the file upload is active, matching the
                        // preference in activeEditLogo.
                        OutlinedTextField(
                            value = editLeagueWebUrl,
                            onValueChange = {
                                editLeagueWebUrl = it
                                if (it.isNotBlank()) editLeagueUploadedLogo = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (editLeagueUploadedLogo != null) "Logo Web URL (file upload active)" else "Logo Web URL (optional)", color = Color.Gray) },
                            placeholder = { Text("https://...") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                cursorColor = Color(0xFFF59E0B),
                                focusedBorderColor = Color(0xFFF59E0B)
                            )
                        )
                        // The dismiss paths only ever clear errorMsg. A non-null value can arrive
                        // only through errorMsgState, which the save and delete helpers receive.
                        if (errorMsg != null) {
                            Text(errorMsg!!, color = Color.Red, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                containerColor = Color(0xFF1E293B)
            )
        }

        // Opened when a league is placed in showDeleteConfirm. Outside tap and Cancel clear that
        // league and the shared error; they do not touch the edit fields.
        if (showDeleteConfirm != null) {
            AlertDialog(
                onDismissRequest = { showDeleteConfirm = null; errorMsg = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Same pattern as the save. The dialog closes only if
                                // deleteLeagueConfirmed clears the pending league.
                                deleteLeagueConfirmed(apiService, showDeleteConfirmState, leaguesState, errorMsgState)
                            }
                        }
                    ) { Text("Delete", color = Color.Red) }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirm = null; errorMsg = null }) {
                        Text("Cancel", color = Color.LightGray)
                    }
                },
                title = { Text("Delete League?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The league name is read from the pending value on every recomposition
                        // while the dialog is open. The cascade wording is only text shown to the
                        // user; no data is removed until the Delete button runs
                        // deleteLeagueConfirmed.
                        Text("Are you sure you want to delete '${showDeleteConfirm!!.name}'?\nThis will cascade and delete all championships, tiers, race events, and results in this league.", color = Color.LightGray)
                        if (errorMsg != null) {
                            Text(errorMsg!!, color = Color.Red, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                containerColor = Color(0xFF1E293B)
            )
        }

        // The Scaffold padding keeps the content clear of the area the Scaffold reserves. The
        // extra 16dp is the screen margin.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Text("My Leagues", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))

            // isLoading is set to false only after the list has been assigned, so the empty hint
            // never flashes before the first load completes.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color(0xFFF59E0B))
            } else if (leagues.isEmpty()) {
                Text("No leagues found. Click the + button to create one.", color = Color.LightGray)
            } else {
                // Rows are built lazily from the current leagues list. When a helper replaces that
                // list through leaguesState, this list recomposes with the new rows.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each row gets the state holders, so a row can prefill the edit
                    // fields and open either dialog.
                    items(leagues) { league ->
                        LeagueItem(
                            league = league,
                            onNavigateToDetail = onNavigateToDetail,
                            showEditDialog = showEditDialogState,
                            editLeagueName = editLeagueNameState,
                            editLeagueUploadedLogo = editLeagueUploadedLogoState,
                            editLeagueWebUrl = editLeagueWebUrlState,
                            errorMsg = errorMsgState,
                            showDeleteConfirm = showDeleteConfirmState
                        )
                    }
                }
            }
        }
    }
}
