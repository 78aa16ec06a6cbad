/*
 * Shows a modal dialog with two tabs: one hosts a broadcast room, the other streams this car's
 * telemetry into a room. On the host tab, createBroadcastSession runs in a coroutine and fills the
 * remembered state holders. Once a session exists, a keyed effect polls the relay for its status
 * every two seconds, and the tab swaps its create form for the PIN, a status line and the overlay
 * links. The driver tab follows the singleton service's stream state, so a stream started before
 * the dialog was reopened still shows its Stop control.
 */
package com.garnonex.pitcrewhub.broadcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garnonex.pitcrewhub.readSavedUsername
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live Broadcast: host a session (a room with its PIN and overlay links, and its live status), or
 * stream this car's live telemetry into a room as a driver.
 */
@Composable
fun BroadcastSessionDialog(telemetryService: GT7TelemetryService, onDismissRequest: () -> Unit) {
    // The shared singleton lets a stream outlive this dialog. Nothing here stops streaming on
    // dismiss; only the Stop button does.
    val service = remember { BroadcastTelemetryService.getInstance() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // The state is collected from its current value, so reopening the dialog shows Connecting,
    // Live or Error straight away, and Live updates arrive once per sent frame.
    val streamState by service.streamState.collectAsState()

    // Index 0 is the host tab and 1 is the driver tab.
    val selectedTab = remember { mutableStateOf(0) }
    val isCreatingSession = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    // Empty means no stored token. The Start button turns a blank token into null for
    // startStreaming.
    val sessionToken = remember { mutableStateOf("") }
    val hostRoomTitle = remember { mutableStateOf("") }
    // Setting this to non-null swaps the host tab to the session view and restarts the polling
    // effect keyed on it.
    val createdSession = remember { mutableStateOf<BroadcastSessionInfo?>(null) }
    val sessionStatus = remember { mutableStateOf<BroadcastSessionStatus?>(null) }
    val joinRoomCode = remember { mutableStateOf("") }
    val driverName = remember { mutableStateOf("") }

    // Keyed on Unit, this runs once each time the dialog enters composition. take(16) caps only
    // the loaded name, so a saved 20-character name keeps its first 16, but typing in the field is
    // not capped.
    LaunchedEffect(Unit) {
        sessionToken.value = readSessionToken().orEmpty()
        driverName.value = readSavedUsername().orEmpty().take(16)
    }
    // The hosted room's status, refreshed while the dialog is open.
    LaunchedEffect(createdSession.value) {
        // With no session yet, the effect returns at once and nothing is polled.
        val room = createdSession.value?.roomCode ?: return@LaunchedEffect
        // The loop ends only when the effect is cancelled, either by the dialog leaving
        // composition or by createdSession changing. A null result, from an unknown room or an
        // unreachable relay, replaces the last status and brings back the waiting text.
        while (true) {
            sessionStatus.value = service.getSessionStatus(room)
            delay(2000)
        }
    }

    Dialog(onDismissRequest = onDismissRequest) {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)), modifier = Modifier.width(520.dp)) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Live Broadcast", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Dismissing leaves any running stream untouched.
                    IconButton(onClick = onDismissRequest, content = ComposableSingletonsBroadcastSessionDialogKt.closeIcon)
                }
                TabRow(selectedTabIndex = selectedTab.value, containerColor = Color(0xFF1E293B), contentColor = Color.White) {
                    Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = ComposableSingletonsBroadcastSessionDialogKt.hostSessionTabText)
                    Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = ComposableSingletonsBroadcastSessionDialogKt.streamAsDriverTabText)
                }
                if (selectedTab.value == 0) {
                    val session = createdSession.value
                    if (session == null) {
                        OutlinedTextField(
                            colors = fieldColors(), value = hostRoomTitle.value, onValueChange = { hostRoomTitle.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            label = ComposableSingletonsBroadcastSessionDialogKt.sessionNameLabel,
                            placeholder = ComposableSingletonsBroadcastSessionDialogKt.sessionNamePlaceholder
                        )
                        // The button stays disabled while isCreatingSession is true. The launched
                        // call gets the state holders themselves, so the flag, error and session
                        // it sets appear here on recomposition.
                        Button(
                            onClick = { scope.launch { createBroadcastSession(isCreatingSession, createError, sessionToken, hostRoomTitle, createdSession, joinRoomCode) } },
                            enabled = !isCreatingSession.value,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8), contentColor = Color.Black)
                        ) { Text(if (isCreatingSession.value) "Creating..." else "Create Session") }
                        // Shown only while createError holds a message.
                        createError.value?.let { Text(it, color = Color(0xFFEF4444)) }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Room PIN", color = Color.LightGray, fontSize = 12.sp)
                                Text(session.roomCode, color = Color(0xFF38BDF8), fontSize = 32.sp, fontWeight = FontWeight.Bold)
                            }
                            TextButton(onClick = { clipboard.setText(AnnotatedString(session.roomCode)) }, content = ComposableSingletonsBroadcastSessionDialogKt.copyPinButtonContent)
                        }
                        // Null until the first successful poll, and again after any failed one.
                        val status = sessionStatus.value
                        // For example, an active room with 2 drivers and 5 spectators reads
                        // "Active · 2 drivers · 5 spectators".
                        Text(
                            if (status == null) "Waiting for the relay..." else "${if (status.active) "Active" else "Closed"} · ${status.connectedDrivers} drivers · ${status.connectedSpectators} spectators",
                            color = Color.White
                        )
                        // The session's own URL wins. When it is blank, the polled status's URL is
                        // used, or an empty string before any status has arrived.
                        LinkRow("Timing tower overlay", session.getEffectiveTowerUrl().ifBlank { status?.effectiveTowerUrl.orEmpty() }) { clipboard.setText(AnnotatedString(it)) }
                        LinkRow("Duel overlay", session.getEffectiveDuelUrl().ifBlank { status?.effectiveDuelUrl.orEmpty() }) { clipboard.setText(AnnotatedString(it)) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // When the session URL is blank and no status has arrived yet,
                            // return@Button ends the click without opening anything.
                            Button(
                                onClick = { uriHandler.openUri(session.getEffectiveTowerUrl().ifBlank { status?.effectiveTowerUrl ?: return@Button }) },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8), contentColor = Color.Black),
                                content = ComposableSingletonsBroadcastSessionDialogKt.watchRaceButtonContent
                            )
                            // This only switches to the driver tab and starts nothing by itself.
                            Button(
                                onClick = { selectedTab.value = 1 },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155), contentColor = Color.White)
                            ) { Text("Stream as Driver", fontSize = 11.sp) }
                        }
                    }
                } else {
                    // The PIN is uppercased on each keystroke, and the service also trims and
                    // uppercases it before use.
                    OutlinedTextField(
                        colors = fieldColors(), value = joinRoomCode.value, onValueChange = { joinRoomCode.value = it.uppercase() }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsBroadcastSessionDialogKt.roomPinLabel,
                        placeholder = ComposableSingletonsBroadcastSessionDialogKt.roomPinPlaceholder
                    )
                    OutlinedTextField(
                        colors = fieldColors(), value = driverName.value, onValueChange = { driverName.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsBroadcastSessionDialogKt.driverNameLabel,
                        placeholder = ComposableSingletonsBroadcastSessionDialogKt.driverNamePlaceholder
                    )
                    // Start appears only in Idle. Connecting, Live and Error all show the status
                    // line and Stop, so after an Error the user must press Stop (which resets to
                    // Idle) before starting again.
                    when (val state = streamState) {
                        is BroadcastStreamState.Idle -> Button(
                            onClick = { service.startStreaming(joinRoomCode.value, sessionToken.value.ifBlank { null }, driverName.value.trim(), telemetryService) },
                            enabled = joinRoomCode.value.isNotBlank() && driverName.value.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8), contentColor = Color.Black)
                        ) { Text("Start Streaming") }
                        else -> {
                            // The text is chosen per state. The relay's zero-based driverIndex is
                            // shown plus one, so index 0 reads "driver #1".
                            Text(
                                when (state) {
                                    is BroadcastStreamState.Connecting -> "Connecting to room ${state.roomCode}..."
                                    is BroadcastStreamState.Live -> "LIVE in ${state.roomCode} as driver #${state.driverIndex + 1} · ${state.framesSent} frames sent · ${state.spectatorCount} spectators"
                                    is BroadcastStreamState.Error -> state.message
                                    else -> ""
                                },
                                color = if (state is BroadcastStreamState.Live) Color(0xFF4ADE80) else Color.White
                            )
                            // stopStreaming cancels the stream job and sets Idle, which brings the
                            // Start button back.
                            Button(
                                onClick = { service.stopStreaming() },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444), contentColor = Color.White),
                                content = ComposableSingletonsBroadcastSessionDialogKt.stopButtonContent
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a label above a URL, with a copy button that passes the displayed URL, even when it is
 * empty, to onCopy.
 */
@Composable
private fun LinkRow(label: String, url: String, onCopy: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = Color.LightGray, fontSize = 12.sp)
            Text(url, color = Color.White, fontSize = 11.sp)
        }
        IconButton(onClick = { onCopy(url) }, content = ComposableSingletonsBroadcastSessionDialogKt.copyIcon)
    }
}

/**
 * Shared colors for the tabs' text fields: white text, with the accent color on the label when
 * focused.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedLabelColor = Color(0xFF38BDF8), unfocusedLabelColor = Color.LightGray
)
