package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Lays out the track filter chips, the search field and the scrollable list of tracks.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TrackMappingOverlayContent(
    filteredTracks: List<TrackDto>,
    trackFilterTab: MutableState<TrackFilterTab>,
    searchQuery: MutableState<String>,
    selectedTrack: MutableState<TrackDto?>,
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
                selected = trackFilterTab.value == TrackFilterTab.ALL,
                onClick = { trackFilterTab.value = TrackFilterTab.ALL },
                label = { Text("All") },
            )
            FilterChip(
                selected = trackFilterTab.value == TrackFilterTab.OVAL,
                onClick = { trackFilterTab.value = TrackFilterTab.OVAL },
                label = { Text("Ovals") },
            )
            FilterChip(
                selected = trackFilterTab.value == TrackFilterTab.ROAD,
                onClick = { trackFilterTab.value = TrackFilterTab.ROAD },
                label = { Text("Road / Dirt") },
            )
            FilterChip(
                selected = trackFilterTab.value == TrackFilterTab.DRAG,
                onClick = { trackFilterTab.value = TrackFilterTab.DRAG },
                label = { Text("Drag") },
            )
            FilterChip(
                selected = trackFilterTab.value == TrackFilterTab.OFFROAD,
                onClick = { trackFilterTab.value = TrackFilterTab.OFFROAD },
                label = { Text("Offroad") },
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
                        color = PitCrewHubTone.Inactive.color,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            } else {
                // Each key joins trackId and configId, so two configurations of the same track get
                // distinct keys; a key that repeats within the list makes LazyColumn throw.
                itemsIndexed(filteredTracks, key = { _, track -> "${track.trackId}|${track.configId}" }) { index, track ->
                    val isLast = index == filteredTracks.lastIndex
                    // Picking a row stores the track and also closes the overlay by clearing
                    // expanded.
                    TrackRow(
                        track = track,
                        selected = selectedTrack.value == track,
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
