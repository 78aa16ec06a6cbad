/*
 * Draws the cloud and Discord dialogs that sit over the saved laps screen, and starts the network
 * calls behind them. The screen owns every piece of state and passes it in as MutableState
 * holders. Each dialog shows while its holder is non-null and closes when the holder is set back
 * to null. Actions launch on the passed coroutine scope and go to helpers such as uploadSavedLap,
 * SharedLapDeleter and UpdateSharedLapVideoUrl, which are handed the same holders. Sharing a lap
 * has three stages inside one dialog: the upload form, then either the Discord channel picker or,
 * after an upload, the friends picker.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.discord.ShareTelemetryPayload
import com.garnonex.pitcrewhub.readSavedDiscordId
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The laps this user shared to the cloud, for the saved laps screen's Shared tab and its 30-lap quota. */
internal suspend fun loadOwnSharedLaps(sharedLapsList: MutableState<List<TelemetryLapDto>>) {
    // With no saved Discord id, the list is emptied and no network call is made. Otherwise every
    // lap that searchLaps returns is fetched, and only those whose uploaderDiscordId equals the
    // saved id are kept. The Shared tab's count therefore reflects this user's uploads only.
    val me = readSavedDiscordId()
    sharedLapsList.value = if (me == null) emptyList() else CloudTelemetryApiClient.searchLaps().filter { it.uploaderDiscordId == me }
}

/** Posts a saved lap, its summary and its lap file, to a Discord channel. */
internal suspend fun shareLapToDiscord(lap: SavedLapEntity, channelId: String): Boolean {
    // A null read of the lap file ends the share with false before anything is sent, so the
    // caller's result callback reports a failure.
    val bytes = readTelemetryData(lap.filePath) ?: return false
    // The payload carries only the chosen channel and the lap's summary fields. The telemetry
    // bytes are sent beside it, named after the last path segment of the lap's file.
    val payload = ShareTelemetryPayload(channelId, lap.trackName, lap.carName, lap.lapTimeMillis, lap.trackLengthMeters)
    return DiscordShareApiClient.shareTelemetry(payload, bytes, File(lap.filePath).name)
}

/**
 * The cloud side of the saved laps screen, drawn over it: the share dialog of the lap picked for sharing (upload
 * with tyre, comment and video link, then the friends to share it with; or a post to a Discord channel), and the
 * dialogs of a lap on the Shared tab (delete from the cloud, video link, friends access). The Shared tab's list is
 * loaded whenever the tab is shown.
 */
@Composable
internal fun SavedLapsCloudDialogs(
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
    selectedTab: State<Int>,
    lapToShare: MutableState<SavedLapEntity?>,
    sharedLapsList: MutableState<List<TelemetryLapDto>>,
    sharedLapsSuccessMsg: MutableState<String?>,
    sharedLapsError: MutableState<String?>,
    sharedLapToDelete: MutableState<TelemetryLapDto?>,
    sharedLapToEditVideo: MutableState<TelemetryLapDto?>,
    sharedLapToManageShares: MutableState<TelemetryLapDto?>
) {
    // Keyed on the tab index, so the effect restarts on every tab change. It fetches only when the
    // new tab is 2 (Shared), including the first composition when the screen opens on that tab.
    LaunchedEffect(selectedTab.value) {
        if (selectedTab.value == 2) loadOwnSharedLaps(sharedLapsList)
    }

    // Every way of closing the share flow goes through this onDismiss. It clears lapToShare, which
    // removes the dialog, and then refetches the shared list, so a lap just uploaded appears in
    // the Shared tab and its count.
    lapToShare.value?.let { lap ->
        ShareLapDialog(
            lap, coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats,
            persistentStints, savedRaces,
            onDismiss = {
                lapToShare.value = null
                coroutineScope.launch { loadOwnSharedLaps(sharedLapsList) }
            }
        )
    }

    // isDeleting is remembered per cloud lap id, so the dialog for another lap starts unlocked.
    // While it is true, outside taps are ignored and both buttons are disabled, which keeps a
    // second delete from being started on the same dialog.
    sharedLapToDelete.value?.let { lap ->
        val isDeleting = remember(lap.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!isDeleting.value) sharedLapToDelete.value = null },
            title = { Text("Delete from Cloud Quota") },
            text = { Text("Remove ${lap.trackName ?: "this lap"} (${formatLapTime(lap.lapTimeMs.toInt())}) from the cloud? Friends can no longer download it; your saved lap stays.") },
            confirmButton = {
                Button(
                    onClick = {
                        isDeleting.value = true
                        val localMatch = savedLaps.value.find { !it.sharedUuid.isNullOrBlank() && it.sharedUuid == lap.sharedUuid }
                        coroutineScope.launch {
                            // The local match needs a non-blank sharedUuid equal to the cloud
                            // lap's, so a local lap without a uuid never matches. localMatch is
                            // null when nothing matches, and the deleter is given that null. The
                            // deleter is handed the dialog's and the tab's state holders rather
                            // than returning a value.
                            SharedLapDeleter(lap, localMatch, lapDao, savedLaps, sharedLapsList, sharedLapsSuccessMsg, sharedLapsError, isDeleting, sharedLapToDelete)()
                        }
                    },
                    enabled = !isDeleting.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { sharedLapToDelete.value = null }, enabled = !isDeleting.value) { Text("Cancel") } }
        )
    }

    // The input starts from the lap's current link, or empty when it has none. The input, the
    // error and the busy flag are all keyed on the lap id, so opening the dialog for another lap
    // resets all three.
    sharedLapToEditVideo.value?.let { lap ->
        val videoUrlInput = remember(lap.id) { mutableStateOf(lap.videoUrl.orEmpty()) }
        val saveVideoUrlError = remember(lap.id) { mutableStateOf<String?>(null) }
        val isSavingVideoUrl = remember(lap.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { sharedLapToEditVideo.value = null },
            title = { Text(if (lap.videoUrl.isNullOrBlank()) "Add YouTube / GT7 Replay URL" else "Edit YouTube / GT7 Replay URL") },
            text = {
                Column {
                    // Input is cut to 512 characters as it is typed, the same limit the share
                    // dialog's video field uses.
                    OutlinedTextField(
                        value = videoUrlInput.value,
                        onValueChange = { videoUrlInput.value = it.take(512) },
                        label = { Text("Video / replay link (empty removes it)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shown only while the error holder is non-null. Save clears it before each
                    // attempt, so an old error never stays next to a new request.
                    saveVideoUrlError.value?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isSavingVideoUrl.value = true
                        saveVideoUrlError.value = null
                        coroutineScope.launch {
                            // Save sets the busy flag before launching, so the button stays
                            // disabled for the whole request. The updater gets the live input
                            // holder, so it reads whatever text is in the field when it runs.
                            UpdateSharedLapVideoUrl(lap, videoUrlInput, lapDao, sharedLapsList, savedLaps, sharedLapsSuccessMsg, sharedLapToEditVideo, saveVideoUrlError, isSavingVideoUrl)()
                        }
                    },
                    enabled = !isSavingVideoUrl.value
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { sharedLapToEditVideo.value = null }) { Text("Cancel") } }
        )
    }

    // Friends access reuses the same CloudShareDialog that follows an upload. It gets a blank
    // track name when the cloud lap has none.
    sharedLapToManageShares.value?.let { lap ->
        CloudShareDialog(lapId = lap.id, trackName = lap.trackName ?: "", onDismiss = { sharedLapToManageShares.value = null })
    }
}

/**
 * Sharing one saved lap: its tyre, a comment and a video link, then Upload & Share puts it in the cloud
 * (uploadSavedLap, which signs in with Discord first when needed) and opens the friends picker; Post to Discord
 * sends it to a Discord channel instead.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShareLapDialog(
    lap: SavedLapEntity,
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
    onDismiss: () -> Unit
) {
    // The platform URI handler is passed into uploadSavedLap for its Discord sign-in step.
    val uriHandler = LocalUriHandler.current
    // Every local state below is keyed on the lap id, so picking another lap resets the form, the
    // upload result and the Discord stage together.
    val isUploading = remember(lap.id) { mutableStateOf(false) }
    val uploadError = remember(lap.id) { mutableStateOf<String?>(null) }
    // Comment, video link and tyre start from what the lap already stores, so sharing the same lap
    // again shows its earlier choices.
    val shareCommentText = remember(lap.id) { mutableStateOf(lap.shareComment.orEmpty()) }
    val shareVideoUrlText = remember(lap.id) { mutableStateOf(lap.youtubeUrl.orEmpty()) }
    val selectedTireCode = remember(lap.id) { mutableStateOf(lap.tireType) }
    // Stays null until an upload reports the new cloud lap's id. Once it is set, the next
    // recomposition replaces the form with the friends picker.
    val uploadedLapId = remember(lap.id) { mutableStateOf<String?>(null) }
    val showDiscordShare = remember(lap.id) { mutableStateOf(false) }
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)

    // Stages are checked in order: an upload result first, then the Discord picker, then the form.
    // Each earlier stage returns, so only one dialog is drawn. The friends picker is dismissed
    // through onDismiss itself, which ends the whole share flow and refetches the Shared tab.
    val lapId = uploadedLapId.value
    if (lapId != null) {
        CloudShareDialog(lapId = lapId, trackName = lap.trackName, onDismiss = onDismiss)
        return
    }
    // Dismissing the Discord picker returns to the form instead of ending the share. The confirm
    // callback launches shareLapToDiscord and passes its true or false back through onResult, so
    // the picker can show the outcome.
    if (showDiscordShare.value) {
        DiscordShareDialog(
            title = "Share Lap to Discord",
            onDismissRequest = { showDiscordShare.value = false },
            onConfirmShare = { channelId, onResult -> coroutineScope.launch { onResult(shareLapToDiscord(lap, channelId)) } }
        )
        return
    }

    // Outside taps are ignored during an upload, so the form stays open until the upload ends.
    AlertDialog(
        onDismissRequest = { if (!isUploading.value) onDismiss() },
        containerColor = Color(0xFF0F172A),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = { Text("Share Lap (${lap.trackName})", fontWeight = FontWeight.Bold, fontSize = 20.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${lap.carName} • ${formatLapTime(lap.lapTimeMillis)}", color = Color(0xFF38BDF8))
                Text("Tyres", color = Color(0xFF94A3B8), fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the compounds that TireCompound lists for this car are offered. Tapping
                    // the selected badge sets the choice back to null, and tapping another badge
                    // replaces it, so at most one tyre is ever chosen.
                    TireCompound.getAvailableTires(lap.carName).forEach { tire ->
                        val selected = selectedTireCode.value == tire.code
                        Text(
                            tire.code,
                            color = if (selected) tire.badgeTextColor else Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .background(if (selected) tire.badgeBgColor else Color(0xFF1E293B), RoundedCornerShape(6.dp))
                                .border(1.dp, tire.badgeBgColor, RoundedCornerShape(6.dp))
                                .clickable { selectedTireCode.value = if (selected) null else tire.code }
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
                // Comments are cut to 250 characters as they are typed.
                OutlinedTextField(
                    value = shareCommentText.value,
                    onValueChange = { shareCommentText.value = it.take(250) },
                    label = { Text("Comment (optional)") },
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = shareVideoUrlText.value,
                    onValueChange = { shareVideoUrlText.value = it.take(512) },
                    label = { Text("YouTube / GT7 replay link (optional)") },
                    singleLine = true,
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                // Shown while uploadError is non-null. The confirm click clears it before each new
                // attempt.
                uploadError.value?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    uploadError.value = null
                    coroutineScope.launch {
                        // uploadSavedLap receives the form's holders and the screen's DAOs and
                        // lists. Setting uploadedLapId is what moves this dialog on to the friends
                        // picker, and isUploading locks the buttons meanwhile.
                        uploadSavedLap(
                            uriHandler, lap, isUploading, uploadError, shareCommentText, shareVideoUrlText, selectedTireCode,
                            lapDao, stintDao, coroutineScope, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats,
                            persistentStints, savedRaces, uploadedLapId
                        )
                    }
                },
                enabled = !isUploading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8), contentColor = Color.Black)
            ) {
                // While uploading, the confirm button shows a small spinner in place of its label,
                // and all three buttons are disabled.
                if (isUploading.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp)
                else Text("Upload & Share", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Opens the Discord channel picker in place of the form. The tyre, comment and
                // link typed here are not sent with that post.
                TextButton(onClick = { showDiscordShare.value = true }, enabled = !isUploading.value) { Text("Post to Discord") }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDismiss, enabled = !isUploading.value) { Text("Cancel") }
            }
        }
    )
}
