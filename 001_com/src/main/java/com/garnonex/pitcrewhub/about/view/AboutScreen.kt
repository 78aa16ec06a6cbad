/*
 * Renders the About page: a top bar, a creator card, a Patreon card with join and link actions, a
 * Discord community button and a trademark note. The composable keeps three pieces of remembered
 * state: the Patreon status shown in the card, whether a link attempt is running, and whether the
 * Discord login dialog is visible. The status is filled once from the server using the stored
 * session token. Linking runs in a coroutine: it reads the token, gets the client id, registers a
 * new OAuth state, opens the authorization URL, then polls for the updated status. Without a token
 * it opens the dialog instead, which can send the user to the profile screen.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.auth.PatreonAuthService
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

import kotlinx.coroutines.launch

/**
 * telemetryStatus and currentTime are only passed through to AppTopBar, and their defaults let the
 * screen be shown without a telemetry source.
 */
@Composable
fun AboutScreen(
    onMenuClick: () -> Unit,
    onNavigateToProfile: () -> Unit,
    telemetryStatus: TelemetryStatus = TelemetryStatus.Disconnected,
    currentTime: String = ""
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // link attempt still polling at that point is stopped.
    val sharedCoroutineScope = rememberCoroutineScope()
    // Starts as an empty PatreonStatus and is replaced whole by the fetched profile, or by a
    // successful link result.
    var patreonStatus by remember { mutableStateOf(PatreonStatus()) }
    // Passed to PatreonCard as isLinking; it is set only after the token check passes and is
    // always cleared in the finally block.
    var isLinkingPatreon by remember { mutableStateOf(false) }
    var showDiscordLoginRequiredDialog by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // Load the current Patreon status once when the screen is shown
    LaunchedEffect(Unit) {
        // A null or blank token is passed on to fetchPatreonProfile unchanged; this effect does
        // not check it.
        val token = readSessionToken()
        val profile = PatreonApiClient.fetchPatreonProfile(token)
        patreonStatus = profile
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F172A))
    ) {
        AppTopBar(
            title = "About Pit Crew Hub",
            onMenuClick = onMenuClick,
            telemetryStatus = telemetryStatus,
            currentTime = currentTime,
            onProfileClick = onNavigateToProfile
        )

        // Padding is applied after verticalScroll, so the 16 dp inset scrolls along with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            CreatorCard()

            PatreonCard(
                patreonStatus = patreonStatus,
                onJoinClick = {
                    uriHandler.openUri("https://patreon.example/creator?utm_medium=unknown&utm_source=join_link&utm_campaign=creatorshare_creator&utm_content=copyLink")
                },
                onLinkClick = {
                    sharedCoroutineScope.launch {
                        // The token is read again on each click, not taken from the load effect,
                        // so a Discord login made after the screen opened is picked up.
                        val token = readSessionToken()
                        // Linking Patreon requires a Discord session first
                        if (token.isNullOrBlank()) {
                            showDiscordLoginRequiredDialog = true
                            return@launch
                        }
                        // Set only after the token check, so the dialog path never shows the card
                        // in its linking state.
                        isLinkingPatreon = true
                        try {
                            // A missing client id ends the attempt without a message; because this
                            // return is inside try, the finally block still clears the linking
                            // flag.
                            val clientId = PatreonApiClient.fetchPatreonClientId() ?: return@launch
                            // The state is registered with the server under the session token
                            // before the browser opens, so the callback can be matched to this
                            // user; if registration fails, no URL is opened.
                            val state = generateSecureOAuthState()
                            val stateRegistered = PatreonApiClient.registerPatreonState(token, state)
                            if (!stateRegistered) return@launch
                            val authUrl = PatreonAuthService.buildAuthorizationUrl(clientId, state)
                            uriHandler.openUri(authUrl)
                            // The same state is polled after the browser opens; a null result
                            // keeps the status already shown.
                            val updatedProfile = PatreonApiClient.pollAuthStatus(state)
                            if (updatedProfile != null) patreonStatus = updatedProfile
                        } catch (e: Exception) {
                            // A failed link attempt only ends the linking state below
                        } finally {
                            // Runs on success, early return, exception and coroutine cancellation,
                            // so the link control cannot stay stuck in its busy state.
                            isLinkingPatreon = false
                        }
                    }
                },
                isLinking = isLinkingPatreon
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E293B), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = "🌐 Community & Support", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The hand hover icon, used on every button here, only changes the pointer on
                    // platforms that have one.
                    Button(
                        onClick = { uriHandler.openUri("https://discord.example/channels/123456789012345678/234567890123456789") },
                        modifier = Modifier.fillMaxWidth().height(48.dp).pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5865F2), contentColor = Color.White)
                    ) {
                        Text("Join Discord Server", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Gran Turismo 7 is a registered trademark of Sony Interactive Entertainment Inc. & Polyphony Digital Inc. Pit Crew Hub is an independent telemetry software application.",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }

            // The dialog is only reached through the link click when no token is found; confirming
            // closes it before calling onNavigateToProfile.
            if (showDiscordLoginRequiredDialog) {
                AlertDialog(
                    onDismissRequest = { showDiscordLoginRequiredDialog = false },
                    confirmButton = {
                        Button(onClick = {
                            showDiscordLoginRequiredDialog = false
                            onNavigateToProfile()
                        }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) { Text("Go to Discord Profile") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDiscordLoginRequiredDialog = false }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) { Text("Cancel") }
                    },
                    title = { Text("Discord Login Required") },
                    text = { Text("Please log in with Discord on your profile page before linking Patreon.") }
                )
            }
        }
    }
}
