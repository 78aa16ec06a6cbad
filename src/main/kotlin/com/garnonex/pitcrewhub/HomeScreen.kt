/*
 * Builds the home screen: a top bar with telemetry status, a clock and the saved display name,
 * then a scrollable row of three themed menu groups whose tiles route clicks to callbacks,
 * navigation or a Discord login dialog. Saved profile data and the session token are read once
 * when the screen enters composition, and the clock refreshes every second. The menu list is
 * recomputed only when the test-group flag, the live-broadcast flag or the broadcast callback
 * changes. A tile click first uses the item's own callback, then blocks Discord-only items when no
 * session token was found, and otherwise navigates to the item's screen. The drawing helpers below
 * render small vector thumbnails, sized partly from the canvas and partly in fixed pixels.
 */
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
import androidx.compose.ui.focus.focusRequester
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate

/**
 * Home menu screen. onNavigate receives the target screen and two flags: the second is the item's
 * share-trigger flag, and the third is passed as false from the login dialog. The nullable
 * callbacks default to empty lambdas; a null callback makes its tile fall back to the Discord
 * check and the item's screen.
 */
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
    // Both names stay null until the first LaunchedEffect loads them; the top bar then prefers a
    // non-blank globalName over username.
    var username by remember { mutableStateOf<String?>(null) }
    var globalName by remember { mutableStateOf<String?>(null) }
    // True only when a session token was read. Only the token's presence is checked, not its
    // contents, and items with showDiscord are gated on it.
    var isLoggedInWithDiscord by remember { mutableStateOf(false) }
    var showDiscordLoginRequiredDialog by remember { mutableStateOf(false) }
    // collectAsState recomposes the screen whenever the service's status flow emits, so the top
    // bar follows connection changes live.
    val status by telemetryService.status.collectAsState()
    // The when has no else branch, so a new TelemetryStatus value will not compile until both this
    // mapping and the text mapping below cover it.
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
    // Keyed on Unit, so it runs once each time HomeScreen enters composition. The reads run in
    // order, and an exception keeps the values already assigned. For example, if
    // readSavedGlobalName throws, username is kept, globalName stays null and
    // isLoggedInWithDiscord stays false.
    LaunchedEffect(Unit) {
        try {
            username = readSavedUsername()
            globalName = readSavedGlobalName()
            val token = readSessionToken()
            isLoggedInWithDiscord = token != null
        } catch (e: Exception) {
        }
    }
    // Seeded synchronously so the first frame shows a time before the ticking effect below starts.
    var currentTime by remember { mutableStateOf(getCurrentTimeHHmm()) }
    LaunchedEffect(Unit) {
        // Polls once a second until the effect is cancelled when the screen leaves composition. A
        // minute change therefore shows up within about a second.
        while (true) {
            currentTime = getCurrentTimeHHmm()
            delay(1000)
        }
    }
    // Desktop layouts are enlarged by 20 percent. For example, the 16 dp outer padding becomes
    // 19.2 dp, and the 9 sp group title becomes 10.8 sp.
    val scaleFactor = if (isMobilePlatform()) 1.0f else 1.2f
    val isInTestGroup = LocalIsInTestGroup.current
    // The initial value is the flag's current state, so the first frame already includes or omits
    // the broadcast tile. Without it, the tile could appear one frame late.
    val isLiveBroadcastOn by FeatureFlags
        .observe(FeatureFlag.LIVE_BROADCAST)
        .collectAsState(initial = FeatureFlags.isEnabled(FeatureFlag.LIVE_BROADCAST))
    // Test-group entries and the broadcast entry depend on these keys, so the menu is rebuilt when they change.
    val menuGroups = remember(isInTestGroup, isLiveBroadcastOn, onTriggerBroadcast) {
        // Each pair is a group title and its tiles. The list order sets the left-to-right column
        // order. The exact title strings also select the theme colours further down, so renaming a
        // group here means updating those when expressions too.
        listOf(
            "Telemetry Hub" to buildList {
                add(HomeMenuItem("Live Dashboard", "Real-time interactive dashboard displaying live telemetry from Gran Turismo 7.", Icons.Default.Dashboard, AppScreen.Dashboard, showDiscord = false) { Icon(Icons.Default.Dashboard, contentDescription = null) })
                add(HomeMenuItem("History", "Review all your saved stints, recorded lap history, and imported telemetry files.", Icons.Default.History, AppScreen.SavedLaps) { Icon(Icons.Default.History, contentDescription = null) })
                add(HomeMenuItem("Compare Laps", "Select and compare two recorded laps on the same track side-by-side with synced playback.", Icons.Default.Compare, AppScreen.CompareLap) { Icon(Icons.Default.Compare, contentDescription = null) })
                if (isInTestGroup) {
                    // Targets the same SavedLaps screen as History. Only isShareTrigger tells the
                    // two apart when navigating.
                    add(HomeMenuItem("Share Lap", "Share telemetry with your Discord friends who use the Pit Crew Hub App for seamless distribution of reference laps.", Icons.Default.Share, AppScreen.SavedLaps, isShareTrigger = true, showBadge = true, isFlagship = false) { Icon(Icons.Default.Share, contentDescription = null) })
                    add(HomeMenuItem("Import Lap", "Download, import, and sync shared lap records from the community database.", Icons.Default.Download, AppScreen.ImportLap, isFlagship = false) { Icon(Icons.Default.Download, contentDescription = null) })
                    if (isLiveBroadcastOn) {
                        // Has no target screen, so its click depends entirely on
                        // onTriggerBroadcast. It is added only when the user is in the test group
                        // and the live-broadcast flag is on.
                        add(HomeMenuItem("Live Broadcast", "Host or join a multi-car live telemetry session with real-time broadcast and OBS overlays.", Icons.Default.LiveTv, isFlagship = false, onClick = onTriggerBroadcast) { Icon(Icons.Default.LiveTv, contentDescription = null) })
                    }
                }
            },
            "GT Sport Mode" to buildList {
                add(HomeMenuItem("Driver Stats", "Track and analyze driver ratings (DR/SR), monthly race progress, and trends.", Icons.Default.BarChart, AppScreen.GtStats) { Icon(Icons.Default.BarChart, contentDescription = null) })
                add(HomeMenuItem("Daily Races", "View active daily race schedules, tracks, entry regulations, and conditions.", Icons.Default.Flag, AppScreen.DailyRaces, false) { Icon(Icons.Default.Flag, contentDescription = null) })
                add(HomeMenuItem("Time Trials", "Check latest official Time Trial leaderboards, target times, and reward tiers.", Icons.Default.Timer, AppScreen.TimeTrials, false) { Icon(Icons.Default.Timer, contentDescription = null) })
                // Both Discord tiles target GtStats with showDiscord set. Without a session token
                // they open the login dialog instead of navigating.
                add(HomeMenuItem("Share on Discord", "Share your driver stats card and progress directly to your connected Discord servers.", Icons.Default.Share, AppScreen.GtStats, showDiscord = true, isFlagship = false) { Icon(Icons.Default.Share, contentDescription = null) })
                add(HomeMenuItem("Battle your Friends", "Select a friend from your Discord to compare stats, ratings, and track history side-by-side.", Icons.Default.People, AppScreen.GtStats, showDiscord = true, isFlagship = false) { Icon(Icons.Default.People, contentDescription = null) })
            },
            "Settings & Profile" to buildList {
                add(HomeMenuItem("User Profile", "Configure your driver profile, PlayStation Network ID, and preferences.", Icons.Default.Person, AppScreen.UserProfile) { Icon(Icons.Default.Person, contentDescription = null) })
                add(HomeMenuItem("Settings", "Customize telemetry capture, speed units, themes, and audio cues.", Icons.Default.Settings, AppScreen.Settings) { Icon(Icons.Default.Settings, contentDescription = null) })
                add(HomeMenuItem("About & Support", "App version info, release notes, license, and community links.", Icons.Default.Info, AppScreen.About) { Icon(Icons.Default.Info, contentDescription = null) })
                if (isInTestGroup) {
                    // Has both a callback and showDiscord. The callback is checked first, so while
                    // onTriggerPatreon is non-null the Discord gate never applies. Only a null
                    // callback makes this tile fall back to the gate and then to UserProfile.
                    add(HomeMenuItem("Patreon Supporter", "Support Pit Crew Hub development on Patreon to receive community supporter perks.", Icons.Default.CardGiftcard, AppScreen.UserProfile, showDiscord = true, onClick = onTriggerPatreon) { Icon(Icons.Default.CardGiftcard, contentDescription = null) })
                }
            }
        )
    }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Focus is requested once on entry. It targets the scrolling column that carries this
    // requester, so keyboard scrolling can act without a prior click.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
        // Example: a globalName of "  " is blank, so username is shown instead. If both are null,
        // the top bar receives null.
        val displayName = globalName?.takeIf { it.isNotBlank() } ?: username
        AppTopBar(
            title = "Pit Crew Hub",
            onMenuClick = onOpenDrawer,
            telemetryStatus = status,
            currentTime = currentTime,
            onNavigateToProfile = onNavigateToProfile,
            displayName = displayName,
        )
        // Only the horizontal and bottom safe-drawing insets are padded here. The top is not inset
        // by this Box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
        ) {
            // The padding comes after verticalScroll, so it belongs to the scrolled content and
            // scrolls away with it rather than staying fixed around the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .appKeyboardScroll(scrollState)
                    .verticalScroll(scrollState)
                    .padding((16 * scaleFactor).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // All groups sit in one row. weight(1f) below gives each group an equal share of
                // the width, so on narrow screens the groups shrink instead of stacking.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((16 * scaleFactor).dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    menuGroups.forEach { (groupTitle, items) ->
                        val groupThemeColor = when (groupTitle) {
                            "Telemetry Hub" -> Color(0xFF38BDF8)
                            "GT Sport Mode" -> Color(0xFF22C55E)
                            else -> Color(0xFF818CF8)
                        }
                        // Translucent card with a faint border in the group's theme colour. The
                        // colour comes from the title match above, and any title other than the
                        // first two gets the indigo shade.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .background(Color(0xFF1E293B).copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                                .border(1.dp, groupThemeColor.copy(alpha = 0.25f), RoundedCornerShape(12.dp)),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Title tab drawn at the top of the card. Only its bottom corners are
                            // rounded, so it looks like a label hanging from the card's top edge.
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
                            // FlowRow wraps tiles onto extra lines when the equal-width column is
                            // too narrow to fit them side by side.
                            FlowRow(
                                modifier = Modifier.padding((11 * scaleFactor).dp),
                                horizontalArrangement = Arrangement.spacedBy((11 * scaleFactor).dp, Alignment.CenterHorizontally),
                                verticalArrangement = Arrangement.spacedBy((11 * scaleFactor).dp)
                            ) {
                                // Uses the same title-to-colour mapping as the card, so every tile
                                // in a group shares the group's tint.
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
                                                // An item's own callback always takes priority over
                                                // both the Discord gate and navigation.
                                                menuItem.onClick.invoke()
                                            } else if (menuItem.showDiscord && isLoggedInWithDiscord.not()) {
                                                // Reached only for showDiscord items when no session
                                                // token was found. The dialog below then offers the
                                                // profile screen.
                                                showDiscordLoginRequiredDialog = true
                                            } else {
                                                // The share entry opens its screen in share mode.
                                                // Items with a null target do nothing when clicked.
                                                menuItem.screen?.let { onNavigate(it, menuItem.isShareTrigger, menuItem.title == "Dashboard") }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                // Declared inside the scrolling column, but AlertDialog draws in its own window,
                // so it is not clipped or scrolled with the tiles. Ok closes it and opens
                // UserProfile with both flags false.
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
                            ) { Text(text = "Ok") }
                        },
                        dismissButton = {
                            TextButton(onClick = { showDiscordLoginRequiredDialog = false }) { Text(text = "Cancel") }
                        },
                        title = { Text(text = "Discord Login Required", color = MaterialTheme.colorScheme.primaryContainer) },
                        text = { Text(text = "Please login to Discord with your profile first.", color = Color(0xFF_E0_E0_E0)) },
                        containerColor = Color(0xFF1E293B)
                    )
                }
            }
            // Overlaid on the Box's right edge rather than placed inside the column. It shares
            // scrollState, so it tracks and drives the same scroll position.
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

// Gauge icon: a half-circle track, a partial green arc and a red needle.
private fun DrawScope.dashboardThumbnailCanvas() {
    // Pivot at 80 percent of the height with a radius of 60 percent. For example, at a height of
    // 100 the centre sits at y 80 and the arc's top reaches y 20.
    val cx = size.width / 2; val cy = size.height * 0.8f; val center = Offset(cx, cy)
    val rad = size.height * 0.6f
    // Compose measures arc angles clockwise from the positive x axis with y pointing down.
    // Starting at 180 and sweeping 180 therefore traces the upper half, from left through top to
    // right.
    drawArc(color = Color.DarkGray, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(center.x - rad, center.y - rad), size = Size(rad * 2, rad * 2), style = Stroke(width = 6f))
    // A sweep of 120 out of 180 fills two thirds of the gauge and ends at 300 degrees.
    drawArc(color = Color(0xFF22C55E), startAngle = 180f, sweepAngle = 120f, useCenter = false, topLeft = Offset(center.x - rad, center.y - rad), size = Size(rad * 2, rad * 2), style = Stroke(width = 6f))
    // -60 degrees is the same direction as 300, so the needle points at the end of the green arc.
    // Its length is 80 percent of the radius.
    val angle = -60.0 * PI / 180.0
    drawLine(
        color = Color(0xFFEF4444),
        start = center,
        end = Offset(
            center.x + (rad * 0.8f) * cos(angle).toFloat(),
            center.y + (rad * 0.8f) * sin(angle).toFloat()
        ),
        strokeWidth = 4f
    )
}

// Clock icon: a faint dial with twelve ticks and two hands.
private fun DrawScope.historyThumbnailCanvas() {
    // Dial radius is 35 percent of the height, centred on the canvas.
    val cx = size.width / 2; val cy = size.height / 2; val center = Offset(cx, cy)
    val rad = size.height * 0.35f
    drawCircle(color = Color.LightGray.copy(alpha = 0.5f), radius = rad, center = center, style = Stroke(width = 3f))
    // Twelve ticks, one every 30 degrees. Each runs from 85 to 95 percent of the radius, so all
    // ticks sit just inside the ring.
    for (i in 0 until 12) {
        val a = i * 30.0
        val cx2 = cos(a * PI / 180.0).toFloat(); val cy2 = sin(a * PI / 180.0).toFloat()
        drawLine(color = Color.LightGray, start = Offset(center.x + rad * 0.85f * cx2, center.y + rad * 0.85f * cy2), end = Offset(center.x + rad * 0.95f * cx2, center.y + rad * 0.95f * cy2), strokeWidth = 2f)
    }
    // With y pointing down, -45 degrees aims the longer blue hand up and to the right, and 60
    // degrees aims the shorter white hand down and to the right.
    val hourAngle = -45.0 * PI / 180.0
    drawLine(color = Color(0xFF38BDF8), start = center, end = Offset(center.x + rad * 0.6f * cos(hourAngle).toFloat(), center.y + rad * 0.6f * sin(hourAngle).toFloat()), strokeWidth = 3f)
    val minAngle = 60.0 * PI / 180.0
    drawLine(color = Color.White, start = center, end = Offset(center.x + rad * 0.4f * cos(minAngle).toFloat(), center.y + rad * 0.4f * sin(minAngle).toFloat()), strokeWidth = 3f)
}

/**
 * Draws the standard Import thumbnail: a grey cloud with a downward arrow.
 */
private fun DrawScope.drawImportLapThumbnail() {
    // All offsets here are fixed pixels, so the cloud stays about 70 px wide whatever the canvas
    // size. The centre is lifted 5 px to leave room for the arrow.
    val centerX = size.width / 2f
    val centerY = size.height / 2f - 5f
    val cloudPath = Path()
    cloudPath.moveTo(centerX - 20f, centerY + 10f)
    // The three cubics form the left, top and right lobes. close() then joins the right end back
    // to the start with a straight bottom edge.
    cloudPath.cubicTo(centerX - 35f, centerY + 10f, centerX - 35f, centerY - 10f, centerX - 20f, centerY - 10f)
    cloudPath.cubicTo(centerX - 20f, centerY - 25f, centerX + 20f, centerY - 25f, centerX + 20f, centerY - 10f)
    cloudPath.cubicTo(centerX + 35f, centerY - 10f, centerX + 35f, centerY + 10f, centerX + 20f, centerY + 10f)
    cloudPath.close()
    drawPath(path = cloudPath, color = Color.Gray.copy(alpha = 0.5f))
    // The shaft runs from 5 px above the centre to 15 px below it. Two 8 px diagonals meet at its
    // lower end to form the arrowhead.
    val arrowY = centerY + 15f
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX, centerY - 5f), end = Offset(centerX, arrowY), strokeWidth = 4f)
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX - 8f, arrowY - 8f), end = Offset(centerX, arrowY), strokeWidth = 4f)
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX + 8f, arrowY - 8f), end = Offset(centerX, arrowY), strokeWidth = 4f)
}

/**
 * Draws the Compare thumbnail: two overlaid lap traces, each with a marker at its midpoint.
 */
private fun DrawScope.drawCompareLapThumbnail() {
    val w = size.width
    val h = size.height
    val orangeColor = Color(0xFFF97316)

    // Each trace uses two quadratic segments, and each segment's end point is a point on the
    // curve. The blue trace passes exactly through (0.5w, 0.5h), where its marker is drawn.
    val line1Path = Path()
    line1Path.moveTo(w * 0.1f, h * 0.6f)
    line1Path.quadraticTo(w * 0.3f, h * 0.2f, w * 0.5f, h * 0.5f)
    line1Path.quadraticTo(w * 0.7f, h * 0.8f, w * 0.9f, h * 0.4f)
    drawPath(path = line1Path, color = Color(0xFF38BDF8), style = Stroke(width = 3f))

    // The orange trace repeats the blue shape shifted a few percent of the height lower. It passes
    // through (0.5w, 0.52h), where its marker sits.
    val line2Path = Path()
    line2Path.moveTo(w * 0.1f, h * 0.65f)
    line2Path.quadraticTo(w * 0.3f, h * 0.28f, w * 0.5f, h * 0.52f)
    line2Path.quadraticTo(w * 0.7f, h * 0.85f, w * 0.9f, h * 0.45f)
    drawPath(path = line2Path, color = orangeColor, style = Stroke(width = 3f))

    drawCircle(color = Color(0xFF38BDF8), radius = 6f, center = Offset(w * 0.5f, h * 0.5f))
    drawCircle(color = orangeColor, radius = 6f, center = Offset(w * 0.5f, h * 0.52f))
}

@Composable
private fun ReferenceLapThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2, size.height / 2)
        val outerRadius = size.height * 0.32f
        val innerRadius = outerRadius * 0.4f
        val path = Path()
        // Five-pointed star: alternating outer and inner vertices, starting at the top
        var angle = -Math.PI / 2
        // A step of 36 degrees over ten vertices covers the full 360, so close() returns the
        // outline to the top point. The inner radius is 40 percent of the outer one.
        val angleStep = Math.PI / 5.0
        for (i in 0 until 10) {
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val x = center.x + radius * cos(angle).toFloat()
            val y = center.y + radius * sin(angle).toFloat()
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
            angle += angleStep
        }
        path.close()
        drawPath(path, Color(0xFFF59E0B))
    }
}

@Composable
fun DriverStatsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Bar sizes are fixed pixels. Three 20 px bars with two 15 px gaps span 90 px, and
        // starting at half the width minus 45 centres the group horizontally.
        val padding = 15f
        val startY = size.height - padding
        val barWidth = 20f
        val spacing = 15f

        // Heights are fractions of the canvas height. Each bar is drawn upward from a baseline 15
        // px above the bottom edge.
        val heights = listOf(size.height * 0.4f, size.height * 0.7f, size.height * 0.55f)
        val colors = listOf(Color(0xFF22C55E), Color(0xFF38BDF8), Color(0xFFA855F7))

        var currentX = (size.width / 2) - (barWidth * 1.5f + spacing)

        for (index in 0 until 3) {
            val height = heights[index]
            drawRoundRect(
                color = colors[index],
                topLeft = Offset(currentX, startY - height),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(4f, 4f)
            )
            currentX += barWidth + spacing
        }
    }
}

@Composable
fun DailyRacesThumbnail() {
    val darkSquare = Color(0xFF0F172A)
    val lightSquare = Color(0xFFF1F5F9)
    val outlineColor = Color(0xFF64748B)

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Eight by six squares of 14 px give a 112 by 84 px flag. It is nudged 10 px right and 10
        // px up from centre, which leaves room for the pole below.
        val squareSize = 14f
        val rows = 6
        val cols = 8
        val flagWidth = cols * squareSize
        val flagHeight = rows * squareSize
        val startX = (size.width / 2) - (flagWidth / 2) + 10
        val startY = (size.height / 2) - (flagHeight / 2) - 10

        // Everything in this block is rotated 12 degrees counterclockwise about the canvas centre.
        // The pole, squares and outline therefore tilt together.
        rotate(degrees = -12f, pivot = center) {
            // Flag pole
            drawLine(
                color = Color(0xFF94A3B8),
                start = Offset(startX, startY - 4f),
                end = Offset(startX, startY + flagHeight + 40f),
                strokeWidth = 8f,
                cap = StrokeCap.Round
            )

            // Checkered flag
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    // Even row-plus-column sums are light, so the top-left square is light and
                    // neighbours always alternate.
                    val isLight = (row + col) % 2 == 0
                    drawRect(
                        color = if (isLight) lightSquare else darkSquare,
                        topLeft = Offset(startX + col * squareSize, startY + row * squareSize),
                        size = Size(squareSize, squareSize)
                    )
                }
            }

            // Outline
            drawRect(
                color = outlineColor,
                topLeft = Offset(startX, startY),
                size = Size(flagWidth, flagHeight),
                style = Stroke(width = 2f)
            )
        }
    }
}

@Composable
private fun TimeTrialsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        // The face radius is 32 percent of the height. The single hand points straight up and
        // reaches 80 percent of the radius.
        val radius = size.height * 0.32f

        // Draw clock face
        drawCircle(
            color = Color.LightGray,
            radius = radius,
            center = Offset(centerX, centerY),
            style = Stroke(width = 3f)
        )

        // Clock hands
        drawLine(
            color = Color(0xFFEF4444),
            start = Offset(centerX, centerY),
            end = Offset(centerX, centerY - radius * 0.8f),
            strokeWidth = 2f
        )

        // Clock dots
        drawCircle(
            color = Color.LightGray,
            radius = 4f,
            center = Offset(centerX, centerY - radius - 2f)
        )
        // Offsetting 0.7 radius on both axes puts this dot about 0.99 radius from the centre. That
        // places it almost exactly on the rim at 45 degrees up-right.
        drawCircle(
            color = Color.LightGray,
            radius = 3f,
            center = Offset(centerX + radius * 0.7f, centerY - radius * 0.7f)
        )
    }
}

@Composable
private fun UserProfileThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The head has a 12 px radius centred 10 px above the middle, so its bottom edge is at
        // centreY plus 2. The shoulder oval's box starts at centreY plus 4, leaving a 2 px gap.
        val centerX = size.width / 2
        val centerY = size.height / 2

        // Head
        drawCircle(
            color = Color.LightGray.copy(alpha = 0.7f),
            radius = 12f,
            center = Offset(centerX, centerY - 10f)
        )

        // Shoulders
        drawArc(
            color = Color.LightGray.copy(alpha = 0.7f),
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(centerX - 22f, centerY + 4f),
            size = Size(44f, 24f)
        )
    }
}

@Composable
private fun SettingsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        // The ring has a fixed 16 px radius. Eight teeth are placed every 45 degrees, and each
        // sticks out 5 px beyond the ring.
        val radius = 16f

        // Gear ring
        drawCircle(
            color = Color.LightGray,
            radius = radius,
            center = Offset(centerX, centerY),
            style = Stroke(width = 4f)
        )

        // Center dot
        drawCircle(
            color = Color.LightGray,
            radius = 5f,
            center = Offset(centerX, centerY)
        )

        // 8 teeth
        for (i in 0 until 8) {
            val angle = i * 45.0
            // These locals shadow the kotlin.math cos and sin names for the rest of the loop body.
            // They hold the unit direction of the current tooth.
            val cos = cos(angle * PI / 180.0).toFloat()
            val sin = sin(angle * PI / 180.0).toFloat()
            val innerX = centerX + radius * cos
            val innerY = centerY + radius * sin
            val outerX = centerX + (radius + 5f) * cos
            val outerY = centerY + (radius + 5f) * sin
            drawLine(
                color = Color.LightGray,
                start = Offset(innerX, innerY),
                end = Offset(outerX, outerY),
                strokeWidth = 4f
            )
        }
    }
}

// Patreon-style mark: red disc with a white bar and a white circle, sizes in pixels.
private fun DrawScope.drawPatreonSubscriptionThumbnailCanvas() {
    val canvasWidth = size.width
    val canvasHeight = size.height
    val center = Offset(x = canvasWidth / 2, y = canvasHeight / 2)

    // The disc has a fixed radius of 17 px. The white marks are laid out relative to its centre.
    drawCircle(color = Color(0xFFFF424D), radius = 17f, center = center)
    // The bar is 4.5 px wide and 24 px tall, centred vertically on the disc. Its corner radius of
    // 2.25 is half the width, so both ends are fully rounded.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(x = center.x - 9f, y = center.y - 12f),
        size = Size(width = 4.5f, height = 24f),
        cornerRadius = CornerRadius(x = 2.25f, y = 2.25f),
    )
    // The circle is centred 4.5 px right of and above the disc centre. With a 7.5 px radius, its
    // left edge reaches 3 px left of centre, leaving a 1.5 px gap to the bar's right side.
    drawCircle(color = Color.White, radius = 7.5f, center = Offset(x = center.x + 4.5f, y = center.y - 4.5f))
}
