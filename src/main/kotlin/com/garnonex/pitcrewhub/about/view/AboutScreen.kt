/*
 * Builds the About screen as one composable: a fixed top bar above a scrollable column of cards,
 * with a scrollbar overlaid on its right edge. On entry it loads the Patreon link status once from
 * the stored session token. Three pieces of remembered state tie the parts together: the Patreon
 * status and linking flag, the sign-in-required dialog flag, and the pending update info. Child
 * cards and the link routine write this state through callbacks or mutable holders, and the
 * dialogs near the end of the column appear or close as it changes.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.ui.appKeyboardScroll

import kotlinx.coroutines.launch

/**
 * telemetryStatus and currentTime are only passed on to the top bar. onNavigateToProfile is used
 * in two places, the top bar's profile action and the sign-in dialog's confirm button.
 * onNavigateToReferences defaults to a no-op, so the attributions button does nothing unless the
 * caller supplies a handler.
 */
@Composable
fun AboutScreen(
    onMenuClick: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToReferences: () -> Unit = {},
    telemetryStatus: com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus? = TelemetryStatus.Disconnected,
    currentTime: String = ""
) {
    // This scope is tied to the composition, so a Patreon link coroutine started from it is
    // cancelled when the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // Starts as a default PatreonStatus() and stays that way until the fetch in the LaunchedEffect
    // below finishes, so the card first renders with default values. remember keeps it across
    // recompositions but not across leaving and re-entering the screen.
    val patreonStatus = remember {
        mutableStateOf(PatreonStatus())
    }
    // The same holder is read here to drive PatreonCard and handed whole to linkPatreon, which can
    // therefore change it from inside its coroutine.
    val isLinking = remember { mutableStateOf(false) }
    // While true, the sign-in AlertDialog further down is shown. It is passed to linkPatreon as a
    // holder, and all three dialog exits (dismiss, Cancel, Sign in) set it back to false.
    val showDiscordLoginRequiredDialog = remember { mutableStateOf(false) }
    // Read once per composition and shared by the Patreon join link, the link routine and the
    // community button.
    val uriHandler = LocalUriHandler.current

    // Null means no update dialog is shown. UpdateCheckCard's callback fills it, and the dialog's
    // onDismiss clears it to null, which removes the dialog on the next recomposition.
    val activeUpdateInfo = remember { mutableStateOf<com.garnonex.pitcrewhub.update.model.AppVersionInfo?>(null) }
    // Set together with activeUpdateInfo in the same callback, and only read while that info is
    // non-null.
    val isMandatoryUpdate = remember { mutableStateOf(false) }

    // The Unit key means this runs once each time the screen enters the composition, not on every
    // recomposition. The token is read first because the profile fetch needs it, and the result
    // replaces the whole status object at once.
    LaunchedEffect(Unit) {
        val token = readSessionToken()
        val profile = com.garnonex.pitcrewhub.patreon.api.PatreonApiClient.fetchPatreonProfile(token)
        patreonStatus.value = profile
    }

    // Only the top bar sits outside the scrolling area, so it stays fixed while the cards move.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)),
    ) {
        // Common Top Bar
        AppTopBar(
            title = "About Pit Crew Hub",
            onMenuClick = onMenuClick,
            telemetryStatus = telemetryStatus ?: TelemetryStatus.Disconnected,
            currentTime = currentTime,
            onNavigateToProfile = onNavigateToProfile
        )

        // --- Scrollable Content Area ---
        val aboutScrollState = androidx.compose.foundation.rememberScrollState()
        // Insets are applied only for the horizontal and bottom edges, because the top bar already
        // occupies the top. The Box lets the scrollbar sit on top of the column instead of taking
        // up layout width beside it.
        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize().windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.safeDrawing.only(androidx.compose.foundation.layout.WindowInsetsSides.Horizontal + androidx.compose.foundation.layout.WindowInsetsSides.Bottom))) {
            // The one aboutScrollState is shared by appKeyboardScroll, verticalScroll and the
            // scrollbar, so keyboard scrolling, touch or wheel scrolling and the scrollbar
            // position all stay in step. Padding comes after verticalScroll, so the 16 dp inset
            // scrolls along with the content.
            Column(
                modifier = Modifier.fillMaxSize().appKeyboardScroll(aboutScrollState).verticalScroll(aboutScrollState).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Takes no parameters and shares no state with the rest of the screen.
                CreatorCard()

                // --- Dynamic Version Update Check Card ---
                com.garnonex.pitcrewhub.update.view.UpdateCheckCard(
                    onUpdateAvailable = { info, isMandatory ->
                        activeUpdateInfo.value = info
                        isMandatoryUpdate.value = isMandatory
                    }
                )

                // Receives the current status value, not the holder, so the card only displays it;
                // all writes happen here or in linkPatreon.
                PatreonCard(
                    patreonStatus = patreonStatus.value,
                    onOpenCampaignUrl = {
                        uriHandler.openUri("https://patreon.com/examplecreator?utm_medium=unknown&utm_source=join_link&utm_campaign=creatorshare_creator&utm_content=copyLink")
                    },
                    onLinkAccount = {
                        coroutineScope.launch {
                            // Runs in a coroutine, so the click handler returns right away. Every
                            // tap launches a separate coroutine, and isLinking is the only flag
                            // shared between them.
                            linkPatreon(
                                uriHandler = uriHandler,
                                showDiscordLoginRequiredDialog = showDiscordLoginRequiredDialog,
                                isLinking = isLinking,
                                patreonStatus = patreonStatus
                            )
                        }
                    },
                    isLinking = isLinking.value
                )

                // --- Community Card ---
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF1E293B), RoundedCornerShape(12.dp)).border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp)).padding(16.dp)
                ) {
                    // The 12 dp spacing separates the heading from the button.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "🌐 Community & Support",
                            fontSize = 18.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )

                        // Opens the invite link through the platform URI handler instead of
                        // navigating inside the app.
                        Button(
                            onClick = { uriHandler.openUri("https://discord.gg/exampleinvite") },
                            modifier = Modifier.fillMaxWidth().height(48.dp).pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF5865F2), // Distinctive Discord Blurple
                                contentColor = Color.White
                            )
                        ) {
                            // Only the label shows here; the button's colours come from the colors
                            // argument above.
                            Text("Join the Pit Crew Hub Discord Server", fontWeight = FontWeight.Medium)
                        }
                    }
                }

                // --- Open Source Card ---
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF1E293B), RoundedCornerShape(12.dp)).border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp)).padding(16.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Keeps the icon and heading on one line, vertically centred against each
                        // other.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // contentDescription is null because the heading text beside it
                            // already names the section.
                            Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Code,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF38BDF8)
                            )
                            Text(
                                "📜 Open Source & Attributions",
                                fontSize = 18.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Static description text. The smaller, muted style sets it apart from the
                        // heading.
                        Text(
                            "Pit Crew Hub is proudly built on open-source libraries, protocol decoders, and audio reference projects. Discover our attributions, shiftone beep models, licenses, and disclaimers.",
                            fontSize = 13.sp,
                            color = Color(0xFF94A3B8),
                            lineHeight = 18.sp
                        )

                        // Navigation is left to the caller through onNavigateToReferences.
                        Button(
                            onClick = onNavigateToReferences,
                            modifier = Modifier.fillMaxWidth().height(48.dp).pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2563EB),
                                contentColor = Color.White
                            )
                        ) {
                            // Repeats the heading wording so the button reads on its own.
                            Text("Open Source & Attributions", fontWeight = FontWeight.Medium)
                        }
                    }
                }

                // --- App Disclaimer Footer ---
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A fixed legal notice, shown as the last visible element of the scrolling
                    // content.
                    Text(
                        "Gran Turismo 7 is a registered trademark of Sony Interactive Entertainment Inc. & Polyphony Digital Inc. Pit Crew Hub is an independent telemetry software application.",
                        fontSize = 11.sp,
                        color = Color.Gray,
                        lineHeight = 16.sp
                    )
                }

                // Declared inside the scrolling column, but AlertDialog opens in its own dialog
                // window, so it is not clipped by or scrolled with the column. The Sign in button
                // closes the dialog before navigating, so the dialog is not still showing when the
                // user returns.
                if (showDiscordLoginRequiredDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showDiscordLoginRequiredDialog.value = false },
                        confirmButton = {
                            Button(
                                onClick = {
                                    showDiscordLoginRequiredDialog.value = false
                                    onNavigateToProfile()
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) { Text("Sign in") }
                        },
                        dismissButton = {
                            TextButton(
                                onClick = { showDiscordLoginRequiredDialog.value = false },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) { Text("Cancel") }
                        },
                        title = { Text("Sign in required") },
                        text = { Text("Please sign in with Discord on the Profile page first, then try verifying Patreon again.") }
                    )
                }

                // --- Trigger Update Dialog Overlay ---
                activeUpdateInfo.value?.let { info ->
                    com.garnonex.pitcrewhub.update.view.UpdateDialog(
                        versionInfo = info,
                        isMandatory = isMandatoryUpdate.value,
                        onDismiss = { activeUpdateInfo.value = null }
                    )
                }
            }
            // A sibling of the column in the same Box, aligned to its end edge. It reads the same
            // scroll state, so it needs no callbacks to follow the content.
            com.garnonex.pitcrewhub.ui.AppVerticalScrollbar(
                scrollState = aboutScrollState,
                modifier = androidx.compose.ui.Modifier
                    .align(androidx.compose.ui.Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(end = 2.dp)
            )
        }
    }
}
