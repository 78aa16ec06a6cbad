package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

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
                                Text("")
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
