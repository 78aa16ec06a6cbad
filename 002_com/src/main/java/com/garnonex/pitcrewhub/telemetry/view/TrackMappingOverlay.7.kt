package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// ─── Track mapping overlay ───────────────────────────────────────────────────

@Composable
private fun MappedTracksFlow(
    selectedTrack: MutableState<Any?>,
    mappedTracks: SnapshotStateList<Any?>,
    capturedData: MutableState<GTData?>,
    showToast: MutableState<Boolean>,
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
    selectedTrack: MutableState<Any?>,
    confirmFilteredTracks: List<Any?>,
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
            SelectedTrackLabel(selectedTrack)
        }
        // Track picker dialog, shown after the track button is pressed
        if (confirmTrackExpanded.value) {
            // The picker has no confirm button. Dismissing it sets confirmTrackExpanded to false,
            // which drops the dialog on the next recomposition.
            AlertDialog(
                onDismissRequest = { confirmTrackExpanded.value = false },
                title = { ConfirmTrackDialogTitle() },
                text = {
                    ConfirmTrackList(
                        confirmFilteredTracks,
                        confirmSearchQuery,
                        selectedTrack,
                        confirmTrackExpanded,
                    )
                },
                confirmButton = {},
                dismissButton = { ConfirmTrackDismissButton(confirmTrackExpanded) },
                containerColor = Color(0xFF1E293B),
                titleContentColor = Color.White,
                textContentColor = Color.White
            )
        }
    }
}
