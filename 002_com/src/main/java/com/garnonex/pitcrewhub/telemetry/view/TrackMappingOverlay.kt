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
    val mappedTracks = remember { mutableStateListOf<TrackMetadata>() }
    val trackFilterTabState = remember { mutableStateOf(0) } // 0 = All, 1 = TT Missing, 2 = Start Missing, 3 = Pitstop Missing
    val trackFilterTab by trackFilterTabState
    // -1 marks "no lap seen yet", so the first lap value received cannot count as a completed lap.
    var prevLap: Short by remember { mutableStateOf((-1).toShort()) }
    val capturedDataState = remember { mutableStateOf<GTData?>(null) }
    var capturedData by capturedDataState
    val showConfirmDialogState = remember { mutableStateOf(false) }
    var showConfirmDialog by showConfirmDialogState
    val confirmTrackExpandedState = remember { mutableStateOf(false) }

    // With no telemetry the lap reads 0. A later lap of 1 then counts as a rise from 0 and
    // triggers a capture.
    val lap: Short = data?.currentLap ?: 0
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
                buttonContent(selectedTrackState, this)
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
                    dismissButton = { searchDialogContent(expandedState) },
                    title = { 
                        Text(
                            "GT7 Track Library", 
                            color = Color.White, 
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        ) 
                    },
                    text = {
                        searchDialogBody(filteredTracks, trackFilterTabState, searchQueryState, selectedTrackState, expandedState)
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
                flowRowContent(this, data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrackMs, clipboardManager, selectedTrackState, mappedTracks, showToastState)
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
            confirmButton = { confirmButtonContent(selectedTrackState, mappedTracks, capturedDataState, showToastState, showConfirmDialogState) },
            dismissButton = { dismissButtonContent(showConfirmDialogState) },
            title = { Text("Confirm Track and Type", color = Color.White) },
            text = { confirmDialogText(capturedDataState, confirmTrackExpandedState, selectedTrackState, confirmFilteredTracks, confirmSearchQueryState) },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.White
        )
    }
}
