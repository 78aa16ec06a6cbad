package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar
import com.garnonex.pitcrewhub.ui.appKeyboardScroll

import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    telemetryService: GT7TelemetryService,
    onNavigate: (AppScreen, isRace: Boolean, shouldDisconnect: Boolean) -> Unit,
    onLogout: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onOpenDrawer: (() -> Unit)? = {},
    onTriggerPatreon: (() -> Unit)? = {},
    onTriggerBroadcast: (() -> Unit)? = {},
) {
    var username by remember { mutableStateOf<String?>(null) }
    var globalName by remember { mutableStateOf<String?>(null) }
    var isLoggedInWithDiscord by remember { mutableStateOf(false) }
    var showDiscordLoginRequiredDialog by remember { mutableStateOf(false) }
    // Both when expressions below are exhaustive over TelemetryStatus, so adding a status value
    // will fail to compile until it is mapped here.
    val status by telemetryService.status.collectAsState()
    val statusColor = when (status) {
        TelemetryStatus.Disconnected -> Color.Red
        TelemetryStatus.Connecting -> Color(0xFF3B82F6)
        TelemetryStatus.Connected -> Color.Green
        TelemetryStatus.NoSignal -> Color.Gray
    }
    val statusText = when (status) {
        TelemetryStatus.Disconnected -> "Disconnected"
        TelemetryStatus.Connecting -> "Connecting"
        TelemetryStatus.Connected -> "Connected"
        TelemetryStatus.NoSignal -> "No Signal"
    }
    // This runs once when the screen enters composition. Any exception is swallowed, so fields
    // read before the failure keep their values. For example, if readSavedGlobalName throws,
    // username is already set but the token is never read, so the user counts as not logged in.
    LaunchedEffect(Unit) {
        try {
            username = readSavedUsername()
            globalName = readSavedGlobalName()
            val token = readSessionToken()
            // Login state here depends only on whether a token exists. The token is not checked
            // for validity.
            isLoggedInWithDiscord = token != null
        } catch (e: Exception) {
        }
    }
    var currentTime by remember { mutableStateOf(getCurrentTimeHHmm()) }
    // The clock is refreshed every second even though it shows only minutes, so a minute change
    // appears within about one second. Assigning an equal string does not trigger recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            currentTime = getCurrentTimeHHmm()
            delay(1000)
        }
    }
    // Every size below is multiplied by this factor. For example, the 16 dp padding becomes 19.2
    // dp on non-mobile platforms.
    val scaleFactor = if (isMobilePlatform()) 1.0f else 1.2f
    val isInTestGroup = LocalIsInTestGroup.current
    // The initial value is read synchronously, so the first frame already shows or hides the
    // broadcast entry correctly instead of changing once the flow emits.
    val isLiveBroadcastOn by FeatureFlags
        .observe(FeatureFlag.LIVE_BROADCAST)
        .collectAsState(initial = FeatureFlags.isEnabled(FeatureFlag.LIVE_BROADCAST))
    // Test-group entries and the broadcast entry depend on these keys, so the menu is rebuilt when they change.
    val menuGroups = remember(isInTestGroup, isLiveBroadcastOn, onTriggerBroadcast) {
        listOf(
            "Telemetry Hub" to buildList {
                add(HomeMenuItem("Live Dashboard", "Real-time interactive dashboard displaying live telemetry from Gran Turismo 7.", Icons.Default.Dashboard, AppScreen.Dashboard, showDiscord = false) { Icon(Icons.Default.Dashboard, contentDescription = null) })
                add(HomeMenuItem("History", "Review all your saved stints, recorded lap history, and imported telemetry files.", Icons.Default.History, AppScreen.SavedLaps) { Icon(Icons.Default.History, contentDescription = null) })
                add(HomeMenuItem("Compare Laps", "Select and compare two recorded laps on the same track side-by-side with synced playback.", Icons.Default.Compare, AppScreen.CompareLap) { Icon(Icons.Default.Compare, contentDescription = null) })
                if (isInTestGroup) {
                    // This entry opens the same SavedLaps screen as History.
                    add(HomeMenuItem("Share Lap", "Share telemetry with your Discord friends who use the Pit Crew Hub App for seamless distribution of reference laps.", Icons.Default.Share, AppScreen.SavedLaps, showBadge = true, isFlagship = false) { Icon(Icons.Default.Share, contentDescription = null) })
                    add(HomeMenuItem("Import Lap", "Download, import, and sync shared lap records from the community database.", Icons.Default.Download, AppScreen.ImportLap, isFlagship = false) { Icon(Icons.Default.Download, contentDescription = null) })
                    if (isLiveBroadcastOn) {
                        add(HomeMenuItem("Live Broadcast", "Host or join a multi-car live telemetry session with real-time broadcast and OBS overlays.", Icons.Default.LiveTv, isFlagship = false, onClick = onTriggerBroadcast) { Icon(Icons.Default.LiveTv, contentDescription = null) })
                    }
                }
            },
            "GT Sport Mode" to buildList {
                add(HomeMenuItem("Driver Stats", "Track and analyze driver ratings (DR/SR), monthly race progress, and trends.", Icons.Default.BarChart, AppScreen.GtStats) { Icon(Icons.Default.BarChart, contentDescription = null) })
                add(HomeMenuItem("Daily Races", "View active daily race schedules, tracks, entry regulations, and conditions.", Icons.Default.Flag, AppScreen.DailyRaces, false) { Icon(Icons.Default.Flag, contentDescription = null) })
                add(HomeMenuItem("Time Trials", "Check latest official Time Trial leaderboards, target times, and reward tiers.", Icons.Default.Timer, AppScreen.TimeTrials, false) { Icon(Icons.Default.Timer, contentDescription = null) })
                // This entry and the next open GtStats, but only after the Discord login check
                // passes.
                add(HomeMenuItem("Share on Discord", "Share your driver stats card and progress directly to your connected Discord servers.", Icons.Default.Share, AppScreen.GtStats, showDiscord = true, isFlagship = false) { Icon(Icons.Default.Share, contentDescription = null) })
                add(HomeMenuItem("Battle your Friends", "Select a friend from your Discord to compare stats, ratings, and track history side-by-side.", Icons.Default.People, AppScreen.GtStats, showDiscord = true, isFlagship = false) { Icon(Icons.Default.People, contentDescription = null) })
            },
            "Settings & Profile" to buildList {
                add(HomeMenuItem("User Profile", "Configure your driver profile, PlayStation Network ID, and preferences.", Icons.Default.Person, AppScreen.UserProfile) { Icon(Icons.Default.Person, contentDescription = null) })
                add(HomeMenuItem("Settings", "Customize telemetry capture, speed units, themes, and audio cues.", Icons.Default.Settings, AppScreen.Settings) { Icon(Icons.Default.Settings, contentDescription = null) })
                add(HomeMenuItem("About & Support", "App version info, release notes, license, and community links.", Icons.Default.Info, AppScreen.About) { Icon(Icons.Default.Info, contentDescription = null) })
                if (isInTestGroup) {
                    add(HomeMenuItem("Patreon Supporter", "Support Pit Crew Hub development on Patreon to receive community supporter perks.", Icons.Default.CardGiftcard, AppScreen.UserProfile, showDiscord = true, onClick = onTriggerPatreon) { Icon(Icons.Default.CardGiftcard, contentDescription = null) })
                }
            }
        )
    }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
        // A blank global name falls back to username, which can also be null.
        val displayName = globalName?.takeIf { it.isNotBlank() } ?: username
        AppTopBar(
            title = "Pit Crew Hub",
            onOpenDrawer = onOpenDrawer,
            status = status,
            currentTime = currentTime,
            onProfileClick = onNavigateToProfile,
            displayName = displayName,
        )
        // Only the horizontal and bottom safe-drawing insets are applied. The top bar sits above
        // this box in the outer column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
        ) {
            // Keyboard scrolling, vertical scrolling and the scrollbar below all share one
            // scrollState, so they stay in step.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .appKeyboardScroll(scrollState)
                    .verticalScroll(scrollState)
                    .padding((16 * scaleFactor).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((16 * scaleFactor).dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // The group colour is chosen by matching the title string, so renaming a group
                    // changes its colour to the default indigo. The same mapping is repeated for
                    // items below, and both copies must be kept in sync.
                    menuGroups.forEach { (groupTitle, items) ->
                        val groupThemeColor = when (groupTitle) {
                            "Telemetry Hub" -> Color(0xFF38BDF8)
                            "GT Sport Mode" -> Color(0xFF22C55E)
                            else -> Color(0xFF818CF8)
                        }
                        // weight(1f) gives each group an equal share of the row, whatever its
                        // number of items.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .background(Color(0xFF1E293B).copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                                .border(1.dp, groupThemeColor.copy(alpha = 0.25f), RoundedCornerShape(12.dp)),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // This box forms a tab hanging from the top edge of the group card,
                            // with only its bottom corners rounded.
                            Box(
                                modifier = Modifier
                                    .background(
                                        groupThemeColor,
                                        RoundedCornerShape(bottomStart = (8 * scaleFactor).dp, bottomEnd = (8 * scaleFactor).dp)
                                    )
                                    .padding(horizontal = (10 * scaleFactor).dp, vertical = (4 * scaleFactor).dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(groupTitle, color = Color.Black, fontSize = (9 * scaleFactor).sp, fontWeight = FontWeight.Bold)
                            }
                            // FlowRow wraps icons onto more lines when a group card is too narrow
                            // to fit them in one row.
                            FlowRow(
                                modifier = Modifier.padding((11 * scaleFactor).dp),
                                horizontalArrangement = Arrangement.spacedBy((11 * scaleFactor).dp, Alignment.CenterHorizontally),
                                verticalArrangement = Arrangement.spacedBy((11 * scaleFactor).dp)
                            ) {
                                // This repeats the group colour mapping so each icon's tint
                                // matches its group border and tab.
                                items.forEach { menuItem ->
                                    val itemThemeColor = when (groupTitle) {
                                        "Telemetry Hub" -> Color(0xFF38BDF8)
                                        "GT Sport Mode" -> Color(0xFF22C55E)
                                        else -> Color(0xFF818CF8)
                                    }
                                    ImageMenuIcon(
                                        title = menuItem.title,
                                        icon = menuItem.icon,
                                        tint = itemThemeColor,
                                        showBadge = menuItem.showBadge,
                                        isFlagship = menuItem.isFlagship,
                                        widthMultiplier = 1.0f,
                                        scaleFactor = scaleFactor,
                                        onClick = {
                                            if (menuItem.onClick != null) {
                                                // A non-null onClick takes priority over both the
                                                // Discord check and navigation. The Patreon entry is
                                                // marked showDiscord, but it reaches the login check
                                                // only when onTriggerPatreon is null; in that case
                                                // it falls through to opening UserProfile.
                                                menuItem.onClick.invoke()
                                            } else if (menuItem.showDiscord && isLoggedInWithDiscord.not()) {
                                                // The dialog depends on isLoggedInWithDiscord, which
                                                // stays false until the load effect finishes and
                                                // also stays false if that load throws.
                                                showDiscordLoginRequiredDialog = true
                                            } else {
                                                // Navigation from this screen always passes isRace =
                                                // false. Items with a null target do nothing when
                                                // clicked.
                                                menuItem.target?.let { onNavigate(it, false, menuItem.title == "Dashboard") }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                // Confirming the dialog closes it and opens UserProfile. Cancel or dismissal only
                // closes it.
                if (showDiscordLoginRequiredDialog) {
                    AlertDialog(
                        onDismissRequest = { showDiscordLoginRequiredDialog = false },
                        confirmButton = {
                            Button(
                                onClick = {
                                    showDiscordLoginRequiredDialog = false
                                    onNavigate(AppScreen.UserProfile, false, false)
                                },
                                colors = ButtonDefaults.buttonColors(contentColor = Color.Black, containerColor = Color(0xFF_E0_E0_E0)),
                                shape = RoundedCornerShape(12.dp)
                            ) { Text(text = "Ok", color = MaterialTheme.colorScheme.primaryContainer) }
                        },
                        dismissButton = {
                            TextButton(onClick = { showDiscordLoginRequiredDialog = false }) { Text(text = "Cancel") }
                        },
                        title = { Text(text = "Discord Login Required", color = MaterialTheme.colorScheme.primaryContainer) },
                        text = { Text(text = "Please login to Discord with your profile first.", color = Color(0xFF_E0_E0_E0)) }
                    )
                }
            }
            // The scrollbar is declared after the column, so it is drawn over the content at the
            // right edge of the box.
            AppVerticalScrollbar(
                scrollState = scrollState,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(end = 2.dp)
            )
        }
    }
}
