/*
 * Shows the user's cloud lap history: it loads laps from the cloud API, turns each one into
 * displayable track and car names, and lists them under two filters that narrow the list in
 * memory. The load runs once when the screen opens and again each time Refresh is pressed, and
 * both paths write the same searchResults state, from which the filter options and the filtered
 * list are recomputed. On laps whose uploader id equals the saved Discord id, the user also gets
 * Share and Delete. Each of those dialogs is open while its nullable target state is non-null. The
 * error and success messages are two shared states that the load, download, share and delete
 * actions all write, and they appear under the Refresh button.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.readSavedDiscordId
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

import kotlinx.coroutines.launch

/**
 * The caller supplies the title and the three navigation callbacks, which go straight to
 * AppTopBar; the screen always gives the top bar a Disconnected status and an empty time.
 */
@Composable
fun CloudSearchScreen(
    title: String, onMenuClick: () -> Unit, onBackClick: () -> Unit, onNavigateToProfile: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The MutableState holder is kept as well as the delegated var, so that LapDownloadAction gets
    // the holder itself and not the current value.
    val searchResultsState = remember { mutableStateOf<List<DisplayableCloudLap>>(emptyList()) }
    var searchResults by searchResultsState
    // A null filter lets every lap through; a non-null one is matched as a case-insensitive
    // substring, not as an exact value.
    var trackFilter by remember { mutableStateOf<String?>(null) }
    var carFilter by remember { mutableStateOf<String?>(null) }

    var isSearching by remember { mutableStateOf(false) }
    // Kept as a holder for the same reason as searchResultsState: LapDownloadAction gets this
    // object and the success one below.
    val downloadErrorState = remember { mutableStateOf<String?>(null) }
    var downloadError by downloadErrorState
    val downloadSuccessMsgState = remember { mutableStateOf<String?>(null) }
    var downloadSuccessMsg by downloadSuccessMsgState

    // --- DISCORD & SHARING STATES ---
    var loggedInDiscordId by remember { mutableStateOf<String?>(null) }
    // While this is non-null the delete confirmation dialog is shown for that lap; every way out
    // of the dialog sets it back to null.
    var lapToDelete by remember { mutableStateOf<DisplayableCloudLap?>(null) }

    // While this is non-null the share dialog is open; friends and currentShares are loaded for
    // this lap when Share is pressed.
    var lapToManage by remember { mutableStateOf<DisplayableCloudLap?>(null) }
    var friends by remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    // Holds the Discord ids of friends ticked in the share dialog. It starts as the server's
    // current share list and is sent back whole on Save.
    var currentShares by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isLoadingShares by remember { mutableStateOf(false) }

    // --- LOGIC TO EXTRACT UNIQUE FILTER OPTIONS ---
    val uniqueTracks = remember(searchResults) {
        // An empty track name is listed as "Unknown Track" so those laps can still be picked, and
        // the track filter below makes the same substitution so the pick matches them.
        searchResults.map { it.trackName.ifEmpty { "Unknown Track" } }.distinct().sorted()
    }
    val uniqueCars = remember(searchResults) {
        // These options come from the full results, not the filtered ones, so picking a track does
        // not narrow the car list.
        searchResults.map { it.carName }.distinct().sorted()
    }

    // Apply the dropdown filters dynamically!
    val filteredResults = remember(searchResults, trackFilter, carFilter) {
        // The filter runs again whenever the results or either filter changes. For example, a
        // track filter of "spa" keeps a lap named "Circuit de Spa-Francorchamps" because of the
        // case-insensitive contains check.
        searchResults.filter { lap ->
            val matchesTrack = trackFilter?.let { lap.trackName.ifEmpty { "Unknown Track" }.contains(it, ignoreCase = true) } ?: true
            val matchesCar = carFilter?.let { lap.carName.contains(it, ignoreCase = true) } ?: true
            matchesTrack && matchesCar
        }
    }

    // With a Unit key this runs once, when the screen enters composition. The Discord id is read
    // before the fetch, so ownership is known by the time any results are drawn.
    LaunchedEffect(Unit) {
        loggedInDiscordId = readSavedDiscordId()
        isSearching = true

        try {
            // On failure the previous results stay in place (an empty list on the first load), so
            // the error appears above "No laps found in the cloud."
            searchResults = fetchAndMapLaps()
        } catch (e: Exception) {
            downloadError = "Failed to load cloud laps: ${e.message}"
        }
        // This runs after both success and failure, so the spinner always stops.
        isSearching = false
    }

    // The whole screen, header included, is one lazy list, so the header scrolls away with the
    // laps.
    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
        item {
            AppTopBar(title = title, onMenuClick = onMenuClick, onBackClick = onBackClick, telemetryStatus = TelemetryStatus.Disconnected, currentTime = "", onNavigateToProfile = onNavigateToProfile)
        }

        item {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Cloud Telemetry History",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(16.dp))

                // --- SEARCH BUTTON ---
                Button(
                    onClick = {
                        scope.launch {
                            // Performs the same load as the launch effect. The list is replaced
                            // only on success, and any earlier message stays on screen.
                            isSearching = true
                            try {
                                searchResults = fetchAndMapLaps()
                            } catch (e: Exception) {
                                downloadError = "Failed to load cloud laps: ${e.message}"
                            }
                            isSearching = false
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) { Text("Refresh Cloud Laps") }

                Spacer(modifier = Modifier.height(16.dp))

                // Both messages can show together, because each action sets only one of them.
                downloadError?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                    Spacer(modifier = Modifier.height(8.dp))
                }

                downloadSuccessMsg?.let { message ->
                    Text(message, color = Color.Green)
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }

        // Checks run in this order: the spinner wins over everything, so the filter row and list
        // are hidden during a refresh; an empty result set hides the filters altogether.
        if (isSearching) {
            item {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
        } else if (searchResults.isEmpty()) {
            item {
                Text("No laps found in the cloud.", color = Color.Gray, modifier = Modifier.padding(16.dp))
            }
        } else {
            // --- THE FILTER DROPDOWNS ---
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    LapFilterRow(
                        trackFilter = trackFilter,
                        carFilter = carFilter,
                        onTrackFilterChange = { trackFilter = it },
                        onCarFilterChange = { carFilter = it },
                        availableTracks = uniqueTracks,
                        availableCars = uniqueCars
                    )
                }
            }

            // This case differs from the one above: there are laps in the cloud, but the current
            // track and car filters exclude all of them.
            if (filteredResults.isEmpty()) {
                item {
                    Text("No laps match the selected filters.", color = Color.Gray, modifier = Modifier.padding(16.dp))
                }
            } else {
                items(filteredResults) { displayLap ->
                    // Sharing and deleting are only offered on laps the logged-in user uploaded
                    val isOwner = loggedInDiscordId != null && displayLap.lap.uploaderDiscordId == loggedInDiscordId
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    ) {
                        Text(displayLap.trackName, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(displayLap.carName, color = Color.Gray)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                // The download is saved as a lap file and a saved lap; its outcome,
                                // success or error, is shown by the messages above.
                                onClick = LapDownloadAction(scope, displayLap.lap, downloadErrorState, downloadSuccessMsgState, searchResultsState),
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) { Text("Download") }

                            // Share and Delete appear only for owned laps, and Download is offered
                            // on every lap.
                            if (isOwner) {
                                Button(
                                    onClick = {
                                        lapToManage = displayLap
                                        scope.launch {
                                            // lapToManage is set before this coroutine starts, so
                                            // the dialog opens at once and then shows the spinner
                                            // while friends and shares load.
                                            isLoadingShares = true
                                            try {
                                                friends = CloudTelemetryApiClient.getFriends()
                                                // The server's share list becomes a Set so the
                                                // checkbox membership test and toggling below stay
                                                // simple.
                                                currentShares = CloudTelemetryApiClient.getLapShares(displayLap.lap.id).toSet()
                                            } catch (e: Exception) {
                                                downloadError = "Failed to load sharing: ${e.message}"
                                                // If loading fails the dialog is closed at once, and
                                                // the error shows on the main screen instead of
                                                // inside it.
                                                lapToManage = null
                                            }
                                            isLoadingShares = false
                                        }
                                    },
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) { Text("Share") }

                                TextButton(
                                    onClick = { lapToDelete = displayLap },
                                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                ) { Text("Delete", color = Color.Red) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Delete needs this extra confirmation step; the server call is made only from the confirm
    // button.
    lapToDelete?.let { displayLap ->
        AlertDialog(
            onDismissRequest = { lapToDelete = null },
            title = { Text("Delete Lap") },
            text = { Text("Are you sure you want to delete this lap from the cloud?") },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The lap leaves the results only when the server confirms the delete.
                            // The dialog closes on both success and failure; a failure is reported
                            // through downloadError on the main screen.
                            deleteLapFromSearch(
                                displayLap,
                                onSuccessMessage = { downloadSuccessMsg = it },
                                onSearchResultsUpdate = { searchResults = it },
                                onSearchResultsGet = { searchResults },
                                onErrorMessage = { downloadError = it },
                                onClearDeletionTarget = { lapToDelete = null }
                            )
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(
                    onClick = { lapToDelete = null },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) { Text("Cancel") }
            }
        )
    }

    // --- SHARE & MANAGE DIALOG ---
    lapToManage?.let { displayLap ->
        AlertDialog(
            onDismissRequest = { lapToManage = null },
            title = { Text("Share Lap") },
            text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Select friends who can download this lap:")
                    Spacer(modifier = Modifier.height(16.dp))
                    // Loading wins over the empty case, so "no friends" is not shown while the
                    // friend list is still being fetched.
                    if (isLoadingShares) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                    } else if (friends.isEmpty()) {
                        Text("You have no friends on Pit Crew Hub.", color = Color.Gray)
                    } else {
                        // The friend list has a fixed upper height of 300 dp so a long list
                        // scrolls inside the dialog and does not grow it without limit.
                        LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                            items(friends) { friend ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Each toggle builds a new Set and assigns it, which is what
                                    // lets Compose see the change. Ticking adds the friend's
                                    // Discord id and unticking removes it.
                                    Checkbox(
                                        checked = friend.discordId in currentShares,
                                        onCheckedChange = { checked ->
                                            currentShares = if (checked) currentShares + friend.discordId else currentShares - friend.discordId
                                        }
                                    )
                                    Text(friend.globalName)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // The whole ticked set is sent, not just the changes; for example,
                                // unticking every friend sends an empty list.
                                CloudTelemetryApiClient.updateLapShares(displayLap.lap.id, currentShares.toList())
                                downloadSuccessMsg = "Sharing settings updated."
                            } catch (e: Exception) {
                                downloadError = "Failed to update sharing: ${e.message}"
                            }
                            // The dialog closes after both success and failure; the outcome shows
                            // through the main screen's messages.
                            lapToManage = null
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(
                    onClick = { lapToManage = null },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) { Text("Cancel") }
            }
        )
    }
}

/**
 * Fetches the raw cloud laps, resolves each one to a human-readable car and track name,
 * and returns a list ready to display.
 */
private suspend fun fetchAndMapLaps(): List<DisplayableCloudLap> {
    // One call returns the full set of laps that the screen then filters locally; no filter values
    // are passed to the server.
    val rawResults = CloudTelemetryApiClient.searchLaps()
    // Car names are looked up in the local database, and this lookup runs for every lap, even when
    // the server already sent a name.
    val carDao = getAppDatabase().carInfoDao()
    return rawResults.map { lap ->
        val localCar = carDao.getCarById(lap.carId)
        // The server's name comes first, then the local database name; if neither exists the id is
        // shown, so carId 42 becomes "Car ID: 42".
        val resolvedCarName = lap.carName ?: localCar?.name ?: "Car ID: ${lap.carId}"
        // The cloud API sends trackId as a raw integer; repository ids may carry leading zeros,
        // so the hex form is compared both as-is and against the id with leading zeros trimmed.
        val trackId = lap.trackId.toString(16)
        // A repository id of "01a" does not equal "1a" as written, but it matches once its leading
        // zeros are trimmed. find returns the first track that matches.
        val localTrack = GT7TrackRepository.allTracks.find { it.id == trackId || it.id.trimStart('0') == trackId }
        // The server's track name comes first, then the repository's long name, then the
        // placeholder that the filter options also use.
        val resolvedTrackName = lap.trackName ?: localTrack?.nameLong ?: "Unknown Track"
        DisplayableCloudLap(
            lap = lap,
            trackName = resolvedTrackName,
            carName = resolvedCarName
        )
    }
}
