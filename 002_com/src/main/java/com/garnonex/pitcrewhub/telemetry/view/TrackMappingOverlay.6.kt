package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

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
            confirmTrackListItems(confirmFilteredTracks, selectedTrack, confirmTrackExpanded, this)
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
