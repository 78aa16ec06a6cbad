package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.saveTrackPitstopMapping
import com.garnonex.pitcrewhub.saveTrackStartLineMapping
import com.garnonex.pitcrewhub.saveTrackTimeTrialMapping
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Button row of the mapping overlay: saves the captured position as a time-trial,
// start-line or pit mapping, and copies the recorded mappings to the clipboard.
@Composable
private fun FlowRowScope.TrackMappingOverlayButtons(
    data: GTData,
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
    showToast: MutableState<String>
) {
    // The three save buttons stay disabled until a track is selected. They pass the live position
    // values, not a captured snapshot.
    Button(
        onClick = {
            onTimeTrialClick(data, posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack, mappedTracks, selectedTrack, showToast)
        },
        enabled = selectedTrackValue(selectedTrack) != null,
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
        enabled = selectedTrackValue(selectedTrack) != null,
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
        enabled = selectedTrackValue(selectedTrack) != null,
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
                    setToast(showToast, "Copied Mappings to Clipboard!")
                } else {
                    setToast(showToast, "No mappings recorded yet.")
                }
            } catch (e: Exception) {
                // Any read or clipboard failure ends up here. If the exception has no message, the
                // toast reads "Copy Error: null".
                setToast(showToast, "Copy Error: ${e.message}")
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
private fun saveTimeTrialMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String>, showConfirmDialog: MutableState<Boolean>) {
    if (selectedTrackValue(selectedTrack) != null) {
        try {
            // capturedData must hold a value once a track is selected. A null here throws at the
            // first !! and falls into the catch below, so the user sees an "Error saving TT" toast
            // instead of a crash.
            val res = saveTrackTimeTrialMapping(selectedTrackValue(selectedTrack)!!.id, capturedDataValue(capturedData)!!.positionX, capturedDataValue(capturedData)!!.positionY, capturedDataValue(capturedData)!!.positionZ, capturedDataValue(capturedData)!!.rotationPitch, capturedDataValue(capturedData)!!.rotationYaw, capturedDataValue(capturedData)!!.rotationRoll, capturedDataValue(capturedData)!!.flags, capturedDataValue(capturedData)!!.timeOnTrack)
            setToast(showToast, "TT: $res")
            // The id is recorded only after the save call returns. It is appended on every
            // successful save, so the same id can appear more than once.
            mappedTracks.add(selectedTrackValue(selectedTrack)!!.id)
            // The dialog closes only on success. After an error it stays open with the same
            // captured data, so the user can retry.
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setToast(showToast, "Error saving TT: ${e.message}")
        }
    } else {
        setToast(showToast, "Please select a track first.")
    }
}

private fun saveStartLineMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String>, showConfirmDialog: MutableState<Boolean>) {
    if (selectedTrackValue(selectedTrack) != null) {
        try {
            // Same contract as the time-trial save: capturedData must be non-null, and a failure
            // leaves the dialog open.
            val res = saveTrackStartLineMapping(selectedTrackValue(selectedTrack)!!.id, capturedDataValue(capturedData)!!.positionX, capturedDataValue(capturedData)!!.positionY, capturedDataValue(capturedData)!!.positionZ, capturedDataValue(capturedData)!!.rotationPitch, capturedDataValue(capturedData)!!.rotationYaw, capturedDataValue(capturedData)!!.rotationRoll, capturedDataValue(capturedData)!!.flags, capturedDataValue(capturedData)!!.timeOnTrack)
            setToast(showToast, "Start: $res")
            mappedTracks.add(selectedTrackValue(selectedTrack)!!.id)
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setToast(showToast, "Error saving Start: ${e.message}")
        }
    } else {
        setToast(showToast, "Please select a track first.")
    }
}

private fun savePitMapping(mappedTracks: SnapshotStateList<String>, selectedTrack: MutableState<TrackMetadata?>, capturedData: MutableState<GTData?>, showToast: MutableState<String>, showConfirmDialog: MutableState<Boolean>) {
    if (selectedTrackValue(selectedTrack) != null) {
        try {
            // Same contract as the time-trial save, but the result is written through the pitstop
            // mapping call.
            val res = saveTrackPitstopMapping(selectedTrackValue(selectedTrack)!!.id, capturedDataValue(capturedData)!!.positionX, capturedDataValue(capturedData)!!.positionY, capturedDataValue(capturedData)!!.positionZ, capturedDataValue(capturedData)!!.rotationPitch, capturedDataValue(capturedData)!!.rotationYaw, capturedDataValue(capturedData)!!.rotationRoll, capturedDataValue(capturedData)!!.flags, capturedDataValue(capturedData)!!.timeOnTrack)
            setToast(showToast, "Pit: $res")
            mappedTracks.add(selectedTrackValue(selectedTrack)!!.id)
            setShowConfirmDialog(showConfirmDialog, false)
        } catch (e: Exception) {
            setToast(showToast, "Error saving Pit: ${e.message}")
        }
    } else {
        setToast(showToast, "Please select a track first.")
    }
}
