/*
 * Shows a dialog that attaches a video path or link to one saved lap. The text field holds an
 * editable path, which starts as the lap's stored youtubeUrl and is replaced by the file picker's
 * result. A cleaned copy of that path is what the buttons send on. Each action launches a
 * suspending helper in the composable's coroutine scope and passes it the DAO, the lap, the shared
 * savedLaps list and the visibility flag. Dismissing or cancelling only clears that flag.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.view.video.rememberVideoPickerLauncher
import kotlinx.coroutines.launch

private val LinkSlots = ComposableSingletons.TelemetryReplayScreenKt

/**
 * Links a race video to a lap: a local file picked with the file dialog, or a YouTube/Vimeo link
 * typed in. Save & Link stores it, Link Video Now stores it and opens the replay, Remove Link
 * clears the link and its offset.
 */
@Composable
fun LinkLapVideoDialog(
    targetLap: SavedLapEntity,
    lapDao: SavedLapDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    showLinkVideoDialog: MutableState<Boolean>,
    triggerReplayLapWithVideo: ((SavedLapEntity) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Keyed on the lap id, so opening the dialog for another lap reloads the text from that lap's
    // link. A null link starts the field empty.
    var path by remember(targetLap.id) { mutableStateOf(targetLap.youtubeUrl.orEmpty()) }
    // A picked file overwrites whatever was typed.
    val picker = rememberVideoPickerLauncher { picked -> path = picked }
    val cleanedPath = path.trim().removePrefix("file://")
    AlertDialog(
        onDismissRequest = { showLinkVideoDialog.value = false },
        title = LinkSlots.desktopLinkRow,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${targetLap.trackName} • ${formatLapTime(targetLap.lapTimeMillis)}", color = Color.LightGray, fontSize = 12.sp)
                OutlinedButton(onClick = { picker.launch() }, modifier = Modifier.fillMaxWidth(), content = LinkSlots.chooseVideoFileButtonContent)
                OutlinedTextField(
                    value = path, onValueChange = { path = it }, singleLine = true,
                    label = { Text("Video file or YouTube/Vimeo link") }, modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
                )
                // The immediate-replay button appears only when a replay callback is supplied.
                if (triggerReplayLapWithVideo != null) {
                    Button(
                        onClick = { scope.launch { linkLapVideoAndReplay(lapDao, targetLap, cleanedPath, triggerReplayLapWithVideo, savedLaps, showLinkVideoDialog) } },
                        enabled = cleanedPath.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)),
                        modifier = Modifier.fillMaxWidth(),
                        content = LinkSlots.linkVideoNowButtonContent
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { scope.launch { linkLapVideo(lapDao, targetLap, cleanedPath, savedLaps, showLinkVideoDialog) } },
                enabled = cleanedPath.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)),
                content = LinkSlots.saveAndLinkButtonText
            )
        },
        dismissButton = {
            Row {
                // Checks the lap's stored link, not the text field, so Remove Link shows only for
                // a lap that already has one.
                if (targetLap.youtubeUrl != null) {
                    TextButton(onClick = { scope.launch { clearLapVideo(lapDao, targetLap, savedLaps, showLinkVideoDialog) } }, content = LinkSlots.removeLinkButtonText)
                }
                // Closes without saving. Typed text is not written anywhere.
                TextButton(onClick = { showLinkVideoDialog.value = false }, content = LinkSlots.cancelButtonText)
            }
        },
        containerColor = Color(0xFF1E293B)
    )
}
