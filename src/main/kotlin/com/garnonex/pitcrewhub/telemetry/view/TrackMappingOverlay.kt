package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.saveTrackPitstopMapping
import com.garnonex.pitcrewhub.saveTrackStartLineMapping
import com.garnonex.pitcrewhub.saveTrackTimeTrialMapping
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults

@Composable
fun TrackMappingOverlay(
    data: GTData?
) {
    // Each MutableState is kept apart from its delegate so the helper composables can read and
    // write the same state.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    val selectedTrackState = remember { mutableStateOf<TrackMetadata?>(null) }
    val selectedTrack by selectedTrackState
    val showToastState = remember { mutableStateOf<String?>(null) }
    var showToast by showToastState
    val mappedTracks = remember { mutableStateListOf<String>() }
    val trackFilterTabState = remember { mutableStateOf(0) } // 0 = All, 1 = TT Missing, 2 = Start Missing, 3 = Pitstop Missing
    val trackFilterTab by trackFilterTabState
    // -1 marks "no lap seen yet", so the first lap value received cannot count as a completed lap.
    var prevLap: Short by remember { mutableStateOf((-1).toShort()) }
    val capturedDataState = remember { mutableStateOf<GTData?>(null) }
    var capturedData by capturedDataState
    val showConfirmDialogState = remember { mutableStateOf(false) }
    var showConfirmDialog by showConfirmDialogState
    val confirmTrackExpandedState = remember { mutableStateOf(false) }

    // With no telemetry the lap reads -1, so the next real lap value only seeds prevLap again.
    val lap: Short = data?.currentLap ?: (-1).toShort()
    // This is keyed on lap, so it runs only when the lap value changes, not on every telemetry
    // frame.
    LaunchedEffect(lap) {
        // A capture fires only when the lap number rises from a lap already seen. The first value
        // after start only seeds prevLap, and a drop in the lap (e.g. a restart) only resets the
        // baseline, so it never opens the dialog.
        if (prevLap != (-1).toShort() && lap > prevLap) {
            if (data != null) {
                // This holds the frame from the composition in which the lap changed, so the
                // dialog keeps that snapshot while live data moves on.
                capturedData = data
                showConfirmDialog = true
            }
        }
        prevLap = lap
    }

    val posX: Float = data?.positionX ?: 0f
    val posY: Float = data?.positionY ?: 0f
    val posZ: Float = data?.positionZ ?: 0f
    val pitch: Float = data?.rotationPitch ?: 0f
    val yaw: Float = data?.rotationYaw ?: 0f
    val roll: Float = data?.rotationRoll ?: 0f
    val flags: Int = data?.flags ?: 0
    val timeOnTrackMs: Int = data?.timeOnTrack ?: 0

    // Integer division truncates, e.g. 3,725,400 ms gives 3725 s and shows "01:02:05".
    val timeSeconds = timeOnTrackMs / 1000
    val formattedTime = remember(timeSeconds) {
        val h = timeSeconds / 3600
        val m = (timeSeconds % 3600) / 60
        val s = timeSeconds % 60
        "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .background(Color.Black.copy(alpha = 0.88f), shape = RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFFFBBF24).copy(alpha = 0.5f), shape = RoundedCornerShape(12.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header & Stats Badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Track Mapping Mode",
                    color = Color(0xFFFBBF24),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                // An X of exactly 0f counts as "not recorded", so a point really at X = 0 would
                // show as missing. These counts are redone on every recomposition.
                val mappedCount = com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.count { it.ttX != 0f }
                val pitCount = com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.count { it.pitstopX != 0f }
                val total = com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.size
                Text(
                    text = "TT: $mappedCount | Pit: $pitCount / $total",
                    color = Color(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Stats live values
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Pos X: $posX", color = Color.White, fontSize = 13.sp)
                    Text("Pos Y: $posY", color = Color.White, fontSize = 13.sp)
                    Text("Pos Z: $posZ", color = Color.White, fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Pitch: $pitch", color = Color.White, fontSize = 13.sp)
                    Text("Yaw: $yaw", color = Color.White, fontSize = 13.sp)
                    Text("Roll: $roll", color = Color.White, fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Flags: $flags", color = Color.White, fontSize = 13.sp)
                    Text("Time on Track: $formattedTime", color = Color.White, fontSize = 13.sp)
                    Text("Raw TOT: $timeOnTrackMs ms", color = Color.Gray, fontSize = 11.sp)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Searchable Track Selector
            Button(
                onClick = { expanded = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
            ) {
                trackLayoutButtonContent(selectedTrackState)
            }

            // Indicators for current track status
            if (selectedTrack != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each marker uses the same 0f-means-missing rule on its X coordinate alone.
                    val hasStart = selectedTrack!!.startX != 0f
                    Text(
                        text = "Start Line: ${if (hasStart) "Recorded ✓" else "Missing ✗"}",
                        color = if (hasStart) Color(0xFF4ADE80) else Color(0xFFEF4444),
                        fontSize = 12.sp
                    )
                    val hasTt = selectedTrack!!.ttX != 0f
                    Text(
                        text = "Time Trial: ${if (hasTt) "Recorded ✓" else "Missing ✗"}",
                        color = if (hasTt) Color(0xFF4ADE80) else Color(0xFFF59E0B),
                        fontSize = 12.sp
                    )
                    val hasPit = selectedTrack!!.pitstopX != 0f
                    Text(
                        text = "Pitstop: ${if (hasPit) "Recorded ✓" else "Missing ✗"}",
                        color = if (hasPit) Color(0xFF4ADE80) else Color(0xFF94A3B8),
                        fontSize = 12.sp
                    )
                }
            }

            // Track Searchable Dropdown Dialog
            if (expanded) {
                // This is remembered inside the expanded branch, so the query is dropped when the
                // dialog closes and starts empty on reopen. An empty query matches every track,
                // because contains("") is true.
                val searchQueryState = remember { mutableStateOf("") }
                val searchQuery by searchQueryState
                
                // Search and tab filtering
                val filteredTracks = remember(searchQuery, trackFilterTab) {
                    com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.filter { track ->
                        val matchesSearch = track.nameLong.contains(searchQuery, ignoreCase = true) ||
                                            track.country.contains(searchQuery, ignoreCase = true) ||
                                            track.id.contains(searchQuery, ignoreCase = true)
                        
                        // Tabs 1–3 keep only tracks whose field is still 0f. Any other value shows
                        // all tracks.
                        val matchesTab = when (trackFilterTab) {
                            1 -> track.ttX == 0f // TT Missing
                            2 -> track.startX == 0f // Start Missing
                            3 -> track.pitstopX == 0f // Pitstop Missing
                            else -> true
                        }
                        matchesSearch && matchesTab
                    }
                }

                AlertDialog(
                    onDismissRequest = { expanded = false },
                    confirmButton = {},
                    dismissButton = { closeTrackListButton(expandedState) },
                    title = { 
                        Text(
                            "GT7 Track Library", 
                            color = Color.White, 
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        ) 
                    },
                    text = {
                        TrackMappingOverlayContent(filteredTracks, trackFilterTabState, searchQueryState, selectedTrackState, expandedState)
                    },
                    containerColor = Color(0xFF1E293B),
                    titleContentColor = Color.White,
                    textContentColor = Color.White
                )
            }

            // Control buttons
            val clipboardManager = LocalClipboardManager.current

            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The live values are passed as already read, with zero defaults, so saving with
                // no telemetry passes zeros, which read as "missing".
                TrackMappingOverlayButtons(data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrackMs, clipboardManager, selectedTrackState, mappedTracks, showToastState)
            }

            // Inline toast message
            if (showToast != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // Colour is chosen by matching words in the message text. A success message that
                // lacks "Saved", "Updated" or "Copied" shows red.
                val isSuccess = showToast!!.contains("Saved") || showToast!!.contains("Updated") || showToast!!.contains("Copied")
                Text(
                    text = showToast!!,
                    color = if (isSuccess) Color.Green else Color.Red,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Clear the toast after a short delay
                LaunchedEffect(showToast) {
                    delay(3500)
                    showToast = null
                }
            }
        }
    }

    // Lap Captured Confirm dialog
    if (showConfirmDialog && capturedData != null) {
        // The query resets each time the confirm dialog leaves composition.
        val confirmSearchQueryState = remember { mutableStateOf("") }
        val confirmSearchQuery by confirmSearchQueryState
        // Unlike the library dialog, this filters on nameLong only.
        val confirmFilteredTracks = remember(confirmSearchQuery) {
            com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.filter { track ->
                track.nameLong.contains(confirmSearchQuery, ignoreCase = true)
            }
        }

        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = { MappedTracksFlow(selectedTrackState, mappedTracks, capturedDataState, showToastState, showConfirmDialogState) },
            dismissButton = { DismissTrackButton(showConfirmDialogState) },
            title = { Text("Confirm Track and Type", color = Color.White) },
            text = { ConfirmTrackContent(capturedDataState, confirmTrackExpandedState, selectedTrackState, confirmFilteredTracks, confirmSearchQueryState) },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.White
        )
    }
}

// Lays out the track filter chips, the search field and the scrollable list of tracks.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TrackMappingOverlayContent(
    filteredTracks: List<TrackMetadata>,
    trackFilterTab: MutableState<Int>,
    searchQuery: MutableState<String>,
    selectedTrack: MutableState<TrackMetadata?>,
    expanded: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each chip is selected only when the shared tab value equals its own tab, so at most
            // one chip shows as selected.
            FilterChip(
                selected = trackFilterTab.value == 0,
                onClick = { trackFilterTab.value = 0 },
                label = { Text("All") },
            )
            FilterChip(
                selected = trackFilterTab.value == 1,
                onClick = { trackFilterTab.value = 1 },
                label = { Text("TT Missing") },
            )
            FilterChip(
                selected = trackFilterTab.value == 2,
                onClick = { trackFilterTab.value = 2 },
                label = { Text("Start Missing") },
            )
            FilterChip(
                selected = trackFilterTab.value == 3,
                onClick = { trackFilterTab.value = 3 },
                label = { Text("Pitstop Missing") },
            )
        }

        // Typing only updates searchQuery; the list shown here is whatever filteredTracks the
        // caller passes in.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search track") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFF38BDF8),
                focusedBorderColor = Color(0xFF38BDF8),
                unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
            ),
        )

        // The fixed height caps the list at 360dp and lets it scroll inside the overlay instead of
        // growing with the track count.
        LazyColumn(modifier = Modifier.height(360.dp)) {
            // An empty list still renders one placeholder item, so the list area keeps its fixed
            // height and tells the user why it is blank.
            if (filteredTracks.isEmpty()) {
                item {
                    Text(
                        text = "No tracks match this filter.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            } else {
                // Each layout has its own id; a key that repeats within the list makes LazyColumn
                // throw.
                itemsIndexed(filteredTracks, key = { _, track -> track.id }) { index, track ->
                    val isLast = index == filteredTracks.lastIndex
                    // Picking a row stores the track and also closes the overlay by clearing
                    // expanded.
                    TrackRow(
                        track = track,
                        selected = selectedTrack.value?.id == track.id,
                        showDivider = !isLast,
                        onClick = {
                            selectedTrack.value = track
                            expanded.value = false
                        }
                    )
                }
            }
        }
    }
}

// Button row of the mapping overlay: saves the captured position as a time-trial,
// start-line or pit mapping, and copies the recorded mappings to the clipboard.
@Composable
private fun FlowRowScope.TrackMappingOverlayButtons(
    data: GTData?,
    posX: Float,
    posY: Float,
    posZ: Float,
    pitch: Float,
    yaw: Float,
    roll: Float,
    flags: Int,
    timeOnTrack: Int,
    clipboardManager: ClipboardManager,
    selectedTrack: MutableState<TrackMetadata?>,
    mappedTracks: SnapshotStateList<String>,
    showToast: MutableState<String?>
) {
    // The three save buttons stay disabled until a track is selected. They pass the live position
    // values, not a captured snapshot.
    Button(
        onClick = {
            onTimeTrialClick(data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)
        },
        enabled = getSelectedTrack(selectedTrack) != null,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFF59E0B)
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        TimeTrialLabel()
    }

    Button(
        onClick = {
            onStartLineClick(data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)
        },
        enabled = getSelectedTrack(selectedTrack) != null,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF22C55E)
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        StartLineLabel()
    }

    Button(
        onClick = {
            onPitClick(data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)
        },
        enabled = getSelectedTrack(selectedTrack) != null,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF6366F1)
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        PitLabel()
    }

    Button(
        onClick = {
            try {
                val tracks = readTelemetryData("captured_track_mappings.json")
                // A missing file (null) and an empty file both count as "no mappings", so nothing
                // is ever copied to the clipboard as an empty string.
                if (tracks != null && tracks.isNotEmpty()) {
                    // decodeToString reads the bytes as UTF-8 and replaces malformed sequences
                    // rather than throwing.
                    val jsonString = tracks.decodeToString()
                    clipboardManager.setText(AnnotatedString(jsonString))
                    setShowToast(showToast, "Copied Mappings to Clipboard!")
                } else {
                    setShowToast(showToast, "No mappings recorded yet.")
                }
            } catch (e: Exception) {
                // Any read or clipboard failure ends up here. If the exception has no message, the
                // toast reads "Copy Error: null".
                setShowToast(showToast, "Copy Error: ${e.message}")
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF0EA5E9)
        ),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        CopyLabel()
    }
}

/**
 * Requires a selected track. Without one, only a toast is shown and no state changes.
 */
private fun saveTimeTrialMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String?>, showConfirmDialog: MutableState<Boolean>) {
    if (getSelectedTrack(selectedTrack) != null) {
        try {
            // capturedData must hold a value once a track is selected. A null here throws at the
            // first !! and falls into the catch below, so the user sees an "Error saving TT" toast
            // instead of a crash.
            val res = saveTrackTimeTrialMapping(getSelectedTrack(selectedTrack)!!.id, getCapturedData(capturedData)!!.positionX, getCapturedData(capturedData)!!.positionY, getCapturedData(capturedData)!!.positionZ, getCapturedData(capturedData)!!.rotationPitch, getCapturedData(capturedData)!!.rotationYaw, getCapturedData(capturedData)!!.rotationRoll, getCapturedData(capturedData)!!.flags, getCapturedData(capturedData)!!.timeOnTrack)
            setShowToast(showToast, "TT: $res")
            // The id is recorded only after the save call returns. It is appended on every
            // successful save, so the same id can appear more than once.
            mappedTracks.add(getSelectedTrack(selectedTrack)!!.id)
            // The dialog closes only on success. After an error it stays open with the same
            // captured data, so the user can retry.
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setShowToast(showToast, "Error saving TT: ${e.message}")
        }
    } else {
        setShowToast(showToast, "Please select a track first.")
    }
}

private fun saveStartLineMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String?>, showConfirmDialog: MutableState<Boolean>) {
    if (getSelectedTrack(selectedTrack) != null) {
        try {
            // Same contract as the time-trial save: capturedData must be non-null, and a failure
            // leaves the dialog open.
            val res = saveTrackStartLineMapping(getSelectedTrack(selectedTrack)!!.id, getCapturedData(capturedData)!!.positionX, getCapturedData(capturedData)!!.positionY, getCapturedData(capturedData)!!.positionZ, getCapturedData(capturedData)!!.rotationPitch, getCapturedData(capturedData)!!.rotationYaw, getCapturedData(capturedData)!!.rotationRoll, getCapturedData(capturedData)!!.flags, getCapturedData(capturedData)!!.timeOnTrack)
            setShowToast(showToast, "Start: $res")
            mappedTracks.add(getSelectedTrack(selectedTrack)!!.id)
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setShowToast(showToast, "Error saving Start: ${e.message}")
        }
    } else {
        setShowToast(showToast, "Please select a track first.")
    }
}

private fun savePitMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String?>, showConfirmDialog: MutableState<Boolean>) {
    if (getSelectedTrack(selectedTrack) != null) {
        try {
            // Same contract as the time-trial save, but the result is written through the pitstop
            // mapping call.
            val res = saveTrackPitstopMapping(getSelectedTrack(selectedTrack)!!.id, getCapturedData(capturedData)!!.positionX, getCapturedData(capturedData)!!.positionY, getCapturedData(capturedData)!!.positionZ, getCapturedData(capturedData)!!.rotationPitch, getCapturedData(capturedData)!!.rotationYaw, getCapturedData(capturedData)!!.rotationRoll, getCapturedData(capturedData)!!.flags, getCapturedData(capturedData)!!.timeOnTrack)
            setShowToast(showToast, "Pit: $res")
            mappedTracks.add(getSelectedTrack(selectedTrack)!!.id)
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setShowToast(showToast, "Error saving Pit: ${e.message}")
        }
    } else {
        setShowToast(showToast, "Please select a track first.")
    }
}

// Parts of the track mapping overlay: the confirm-dialog action buttons, the
// track layout picker button, the track list and its search field.
private val trackMappingConfirmButtons: @Composable FlowRowScope.(
    MutableState<TrackMetadata?>,
    SnapshotStateList<TrackMetadata>,
    MutableState<Any?>,
    MutableState<Boolean>,
    MutableState<Boolean>
) -> Unit = { selectedTrack, mappedTracks, capturedData, showToast, showConfirmDialog ->
                                        // Save Mapping Button
                                        Button(
                                            onClick = {
                                                val newId = selectedTrack.value!!.id
                                                val existingIndex = mappedTracks.indexOfFirst { it.id == newId }
                                                if (existingIndex != -1) {
                                                    // Replacing at the found index keeps at most one
                                                    // entry per id and keeps the track's position in the
                                                    // list. The !! relies on the button being enabled
                                                    // only while a track is selected.
                                                    mappedTracks[existingIndex] = selectedTrack.value!!
                                                } else {
                                                    // A new id is appended at the end, so mappedTracks
                                                    // stays in the order tracks were first saved.
                                                    mappedTracks.add(selectedTrack.value!!)
                                                }
                                                capturedData.value = null
                                                showToast.value = true
                                                showConfirmDialog.value = false
                                            },
                                            enabled = selectedTrack.value != null,
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = Color(0xFFF59E0B)
                                            ),
                                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                        ) {
                                            Text("Save Mapping")
                                        }

                                        // Save + Replay Button
                                        Button(
                                            onClick = {
                                                val newId = selectedTrack.value!!.id
                                                val existingIndex = mappedTracks.indexOfFirst { it.id == newId }
                                                if (existingIndex != -1) {
                                                    // Only a track whose id is already in mappedTracks
                                                    // is overwritten here; a track with a new id leaves
                                                    // the list unchanged.
                                                    mappedTracks[existingIndex] = selectedTrack.value!!
                                                }

                                                capturedData.value = null
                                                showToast.value = true
                                                showConfirmDialog.value = false
                                            },
                                            enabled = selectedTrack.value != null,
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = Color(0xFF22C55E) // Green
                                            ),
                                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                        ) {
                                            Text("Save + Replay")
                                        }

                                        // Use Track Button (No Save)
                                        Button(
                                            onClick = {
                                                // DO NOT add to mappedTracks

                                                capturedData.value = null
                                                showToast.value = true
                                                showConfirmDialog.value = false
                                            },
                                            enabled = selectedTrack.value != null, // Enabled if a track is selected
                                             colors = ButtonDefaults.buttonColors(
                                                containerColor = Color(0xFF6366F1) // Indigo
                                            ),
                                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                        ) {
                                            // Like the two save buttons, this clears capturedData,
                                            // shows the toast and closes the dialog. Only the
                                            // handling of mappedTracks differs between the three.
                                            Text("Use Track") 
                                        }
                                    }
/**
 * Shows the selected track's long name. While nothing is selected it shows a prompt instead.
 */
private val trackLayoutButtonContent: @Composable RowScope.(MutableState<TrackMetadata?>) -> Unit = { selectedTrack ->
                        Text(
                            selectedTrack.value?.nameLong ?: "Select Track Layout",
                            color = Color.White
                        )
                    }
/**
 * This only collapses the list; the current selection and search text are left as they are.
 */
private val closeTrackListButton: @Composable (MutableState<Boolean>) -> Unit = { confirmTrackExpanded ->
                            TextButton(
                                onClick = { confirmTrackExpanded.value = false },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("Close", color = Color.Gray)
                            }
                        }

/**
 * This field only stores the typed text; it does not filter anything itself. singleLine keeps the
 * query on one line even if the placeholder wraps.
 */
private val trackSearchField: @Composable (MutableState<String>) -> Unit = { confirmSearchQuery ->
                            TextField(
                                value = confirmSearchQuery.value,
                                onValueChange = { confirmSearchQuery.value = it },
                                placeholder = { Text("Filter tracks...", color = Color.Gray, maxLines = 5) },
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    focusedContainerColor = Color(0xFF333333),
                                    unfocusedContainerColor = Color(0xFF333333),
                                    disabledContainerColor = Color(0xFF333333),
                                ),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().padding(4.dp)
                            )
                        }
/**
 * Rows follow the order of confirmFilteredTracks. A row is highlighted when its id matches the
 * selection, so a changed copy of the selected track still shows as selected.
 */
private val trackListItems: LazyListScope.(
    List<TrackMetadata>,
    MutableState<TrackMetadata?>,
    MutableState<Boolean>
) -> Unit = { confirmFilteredTracks, selectedTrack, confirmTrackExpanded ->
                            items(confirmFilteredTracks) { track ->
                                Text(
                                    track.nameLong,
                                    color = if (selectedTrack.value?.id == track.id) Color(0xFFFFD700) else Color.White,
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable {
                                            // Picking a row replaces the selection and closes the
                                            // list in one click.
                                            selectedTrack.value = track
                                            confirmTrackExpanded.value = false
                                        }
                                        .padding(8.dp)
                                )
                            }
                        }

// Search field above a fixed-height list of the filtered tracks.
@Composable
private fun ConfirmTrackPicker(
    confirmFilteredTracks: List<TrackMetadata>,
    confirmSearchQuery: MutableState<String>,
    selectedTrack: MutableState<TrackMetadata?>,
    confirmTrackExpanded: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Each keystroke writes the query state. The list shown below is the caller's
        // already-filtered list and is not filtered here.
        OutlinedTextField(
            value = getConfirmSearchQuery(confirmSearchQuery),
            onValueChange = { confirmSearchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search tracks...") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFF38BDF8),
                focusedBorderColor = Color(0xFF38BDF8),
                unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f)
            )
        )

        // The fixed height gives the lazy list bounded constraints. Without it, a LazyColumn
        // placed inside a vertically scrollable parent throws at measure time.
        LazyColumn(modifier = Modifier.height(300.dp)) {
            // The list scope is passed in explicitly so the helper adds its items to this list. It
            // also receives the selection and expanded states so picking an item can update them.
            trackListItems(confirmFilteredTracks, selectedTrack, confirmTrackExpanded)
        }
    }
}

// Accessors for the overlay's state holders.
private fun getExpanded(
    expanded: MutableState<Boolean>
): Boolean {
    return expanded.value
}

/**
 * Internal, unlike most accessors here, so other files in the module can set this state.
 */
internal fun setExpanded(
    expanded: MutableState<Boolean>,
    value: Boolean
) {
    expanded.value = value
}

internal fun getSelectedTrack(selectedTrack: MutableState<TrackMetadata?>): TrackMetadata? {
    return selectedTrack.value
}

internal fun setSelectedTrack(
    selectedTrack: MutableState<TrackMetadata?>,
    metadata: TrackMetadata?
) {
    // Passing null clears the selection.
    selectedTrack.value = metadata
}

private fun getShowToast(showToast: MutableState<String?>): String? {
    return showToast.value
}

private fun setShowToast(
    showToast: MutableState<String?>,
    value: String?
) {
    showToast.value = value
}

private fun getTrackFilterTab(trackFilterTab: MutableState<Int>): Int {
    return trackFilterTab.value
}

private fun setTrackFilterTab(
    trackFilterTab: MutableState<Int>,
    value: Int
) {
    trackFilterTab.value = value
}

private fun getPrevLap(prevLap: MutableState<Short>): Short {
    return prevLap.value
}

private fun setPrevLap(
    prevLap: MutableState<Short>,
    value: Short
) {
    prevLap.value = value
}

private fun getCapturedData(capturedData: MutableState<GTData?>): GTData? {
    return capturedData.value
}

private fun setCapturedData(
    capturedData: MutableState<GTData?>,
    value: GTData?
) {
    capturedData.value = value
}

private fun getShowConfirmDialog(showConfirmDialog: MutableState<Boolean>): Boolean {
    return showConfirmDialog.value
}

private fun setShowConfirmDialog(
    showConfirmDialog: MutableState<Boolean>,
    value: Boolean
) {
    showConfirmDialog.value = value
}

private fun getConfirmTrackExpanded(confirmTrackExpanded: MutableState<Boolean>): Boolean {
    return confirmTrackExpanded.value
}

/**
 * Internal so other files in the module can collapse or expand the confirm picker.
 */
internal fun setConfirmTrackExpanded(
    confirmTrackExpanded: MutableState<Boolean>,
    value: Boolean
) {
    confirmTrackExpanded.value = value
}

private fun getConfirmSearchQuery(confirmSearchQuery: MutableState<String>): String {
    return confirmSearchQuery.value
}

private fun setConfirmSearchQuery(
    confirmSearchQuery: MutableState<String>,
    value: String
) {
    confirmSearchQuery.value = value
}

// ─── Track mapping overlay ───────────────────────────────────────────────────

@Composable
private fun MappedTracksFlow(
    selectedTrack: MutableState<TrackMetadata?>,
    mappedTracks: SnapshotStateList<String>,
    capturedData: MutableState<GTData?>,
    showToast: MutableState<String?>,
    showConfirmDialog: MutableState<Boolean>,
) {
    // Wraps the mapped track items onto new lines when they exceed the width, with 8 dp gaps both
    // ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        MappedTrackRowContent(
            selectedTrack, mappedTracks, capturedData, showToast, showConfirmDialog
        )
    }
}

@Composable
private fun DismissTrackButton(showConfirmDialog: MutableState<Boolean>) {
    // Only hides the confirm dialog. The captured data and the selected track are left unchanged.
    TextButton(
        onClick = {
            showConfirmDialog.value = false
        },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) {
        Text("Cancel", color = Color.Gray)
    }
}

/**
 * Body of the lap-change confirmation. It shows the captured position and yaw, and a button that
 * opens the track picker.
 */
@Composable
private fun ConfirmTrackContent(
    capturedData: MutableState<GTData?>,
    confirmTrackExpanded: MutableState<Boolean>,
    selectedTrack: MutableState<TrackMetadata?>,
    confirmFilteredTracks: List<TrackMetadata>,
    confirmSearchQuery: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Lap change detected. Confirm track layout and choose how to record this position:",
            color = Color.White, fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Throws if capturedData is null, so this content must only be composed while a captured
        // sample is held.
        val cd = capturedData.value!!
        Text(
            "Pos: ${cd.positionX}, ${cd.positionY}, ${cd.positionZ}",
            color = Color.Gray, fontSize = 12.sp
        )
        Text("Yaw: ${cd.rotationYaw}", color = Color.Gray, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // Pressing this only expands the picker. The label reflects whatever selectedTrack
        // currently holds.
        Button(
            onClick = { confirmTrackExpanded.value = true },
            modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155))
        ) {
            trackLayoutButtonContent(selectedTrack)
        }
        // Track picker dialog, shown after the track button is pressed
        if (confirmTrackExpanded.value) {
            // The picker has no confirm button. Dismissing it sets confirmTrackExpanded to false,
            // which drops the dialog on the next recomposition.
            AlertDialog(
                onDismissRequest = { confirmTrackExpanded.value = false },
                title = { ConfirmTrackDialogTitle() },
                text = {
                    ConfirmTrackPicker(
                        confirmFilteredTracks,
                        confirmSearchQuery,
                        selectedTrack,
                        confirmTrackExpanded,
                    )
                },
                confirmButton = {},
                dismissButton = { closeTrackListButton(confirmTrackExpanded) },
                containerColor = Color(0xFF1E293B),
                titleContentColor = Color.White,
                textContentColor = Color.White
            )
        }
    }
}

/** One track of the library list: a card with its name, which of its TT, start and pit lines are set and its country, filled when selected. */
@Composable
private fun TrackRow(track: TrackMetadata, selected: Boolean, showDivider: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (showDivider) 4.dp else 0.dp).clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand),
        colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFF0C4A6E) else Color(0xFF1E293B))
    ) {
        TrackCardContent(track)
    }
}

/**
 * Saves the live position as one kind of line for the selected track; without a track or a frame
 * only a hint is shown. The id is added to mappedTracks after the save returns.
 */
private fun saveLiveMapping(
    kind: String,
    save: (String, Float, Float, Float, Float, Float, Float, Int, Int) -> String,
    data: GTData?, posX: Float, posY: Float, posZ: Float, pitch: Float, yaw: Float, roll: Float, flags: Int, timeOnTrack: Int,
    mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, showToast: MutableState<String?>
) {
    val track = getSelectedTrack(selectedTrack)
    if (track == null || data == null) {
        setShowToast(showToast, "Wait for telemetry and select track.")
        return
    }
    try {
        setShowToast(showToast, "$kind: ${save(track.id, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack)}")
        mappedTracks.add(track.id)
    } catch (e: Exception) {
        setShowToast(showToast, "Error saving $kind: ${e.message}")
    }
}

private fun onTimeTrialClick(data: GTData?, posX: Float, posY: Float, posZ: Float, pitch: Float, yaw: Float, roll: Float, flags: Int, timeOnTrack: Int, mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, showToast: MutableState<String?>) =
    saveLiveMapping("TT", ::saveTrackTimeTrialMapping, data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)

private fun onStartLineClick(data: GTData?, posX: Float, posY: Float, posZ: Float, pitch: Float, yaw: Float, roll: Float, flags: Int, timeOnTrack: Int, mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, showToast: MutableState<String?>) =
    saveLiveMapping("Start", ::saveTrackStartLineMapping, data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)

private fun onPitClick(data: GTData?, posX: Float, posY: Float, posZ: Float, pitch: Float, yaw: Float, roll: Float, flags: Int, timeOnTrack: Int, mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, showToast: MutableState<String?>) =
    saveLiveMapping("Pit", ::saveTrackPitstopMapping, data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)

@Composable
private fun TimeTrialLabel() = Text("Time Trial Line", fontWeight = FontWeight.Bold)

@Composable
private fun StartLineLabel() = Text("Start Line", fontWeight = FontWeight.Bold)

@Composable
private fun PitLabel() = Text("Pit Line", fontWeight = FontWeight.Bold)

@Composable
private fun CopyLabel() = Text("Copy Mappings", fontWeight = FontWeight.Bold)

@Composable
private fun ConfirmTrackDialogTitle() = Text("Select Track Layout", color = Color.White)

/** The confirm dialog's choices: record the captured position as a time-trial, start or pit line. */
@Composable
private fun FlowRowScope.MappedTrackRowContent(
    selectedTrack: MutableState<TrackMetadata?>,
    mappedTracks: SnapshotStateList<String>,
    capturedData: MutableState<GTData?>,
    showToast: MutableState<String?>,
    showConfirmDialog: MutableState<Boolean>
) {
    Button(
        onClick = { saveTimeTrialMapping(mappedTracks, selectedTrack, capturedData, showToast, showConfirmDialog) },
        enabled = selectedTrack.value != null,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B)),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) { TimeTrialLabel() }
    Button(
        onClick = { saveStartLineMapping(mappedTracks, selectedTrack, capturedData, showToast, showConfirmDialog) },
        enabled = selectedTrack.value != null,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E)),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) { StartLineLabel() }
    Button(
        onClick = { savePitMapping(mappedTracks, selectedTrack, capturedData, showToast, showConfirmDialog) },
        enabled = selectedTrack.value != null,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6366F1)),
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) { PitLabel() }
}
