/*
 * Builds the app's side navigation drawer: a profile header showing the telemetry connection
 * state, a scrollable list of standalone destinations and collapsible groups, and an Exit row
 * pinned at the bottom behind a confirmation dialog. AppDrawerContent assembles the item list from
 * test-group and feature-flag state, then renders each entry either directly or under a group
 * header whose children appear only while that group is expanded. DrawerItem draws one row and
 * applies the indent, font size, tint and PRO-badge rules. A click either invokes the item's
 * action or passes its target screen to onNavigate. The drawer keeps only two pieces of its own
 * state: which group is open, and whether the exit dialog is showing.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.AppScreen
import com.garnonex.pitcrewhub.FeatureFlag
import com.garnonex.pitcrewhub.FeatureFlags
import com.garnonex.pitcrewhub.LocalIsInTestGroup
import com.garnonex.pitcrewhub.exitApp
import com.garnonex.pitcrewhub.readSavedGlobalName
import com.garnonex.pitcrewhub.readSavedUsername
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar

/**
 * currentScreen drives both the row highlight and which group starts expanded. The onTrigger
 * callbacks become the actions of their items, so if one is null and its item has no target
 * screen, tapping that item does nothing. isMobile and isSmallMobile only change sizes and
 * indents, never which items appear.
 */
@Composable
fun AppDrawerContent(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onLogout: () -> Unit,
    onExit: () -> Unit = { exitApp() },
    onTriggerPatreon: (() -> Unit)? = null,
    onTriggerBroadcast: (() -> Unit)? = null,
    onTriggerShareLap: (() -> Unit)? = null,
    telemetryStatus: TelemetryStatus = TelemetryStatus.Disconnected,
    isMobile: Boolean = false,
    isSmallMobile: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Both names start as null and are filled in by the effect below, so the header shows the
    // fallback name until that effect finishes.
    var username by remember { mutableStateOf<String?>(null) }
    var globalName by remember { mutableStateOf<String?>(null) }
    // Only the Exit row sets this to true, and every button in the dialog, plus dismissing it,
    // sets it back to false.
    var showExitConfirmDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the saved names are read once each time the drawer enters composition.
    // Later changes to the saved values are not picked up until the drawer is composed again.
    LaunchedEffect(Unit) {
        username = readSavedUsername()
        globalName = readSavedGlobalName()
    }

    // Prefers the global name, then the username, and falls back to "Driver". Blank values are
    // skipped, so a global name of "  " with a username of "max" shows "max".
    val displayName = globalName?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
        ?: "Driver"

    // Comes from a composition local. It gates the Share Lap, Import Lap, Live Broadcast and
    // Patreon entries, and also the PRO badges drawn in DrawerItem.
    val isInTestGroup = LocalIsInTestGroup.current
    // Seeding collectAsState with the current isEnabled value means the first frame already
    // reflects the flag before the flow emits anything.
    val isLiveBroadcastEnabled by FeatureFlags.observe(FeatureFlag.LIVE_BROADCAST)
        .collectAsState(FeatureFlags.isEnabled(FeatureFlag.LIVE_BROADCAST))

    // Sidebar navigation items, grouped by section
    val destinations = remember(isInTestGroup, isLiveBroadcastEnabled, onLogout, onTriggerPatreon, onTriggerBroadcast, onTriggerShareLap) {
        // The remember keys include the callbacks, so if the caller passes new lambdas the list is
        // rebuilt and the new ones are captured. listOfNotNull drops each gated entry that
        // resolves to null. Live Broadcast needs both the test group and the flag, Patreon needs
        // only the test group, and Logout is always the last Settings child.
        listOf(
            NavigationItem.Destination("Home", Icons.Default.Home, AppScreen.Home),
            NavigationItem.Group(
                title = "Telemetry",
                icon = Icons.Default.Dashboard,
                children = listOfNotNull(
                    NavigationItem.Destination("Live Dashboard", Icons.Default.Dashboard, AppScreen.Dashboard, true),
                    NavigationItem.Destination("History", Icons.Default.History, AppScreen.SavedLaps, true),
                    NavigationItem.Destination("Compare Lap", Icons.Default.Compare, AppScreen.CompareLap, true),
                    if (isInTestGroup) NavigationItem.Destination("Share Lap", Icons.Default.Share, isSubItem = true, isPro = false, action = onTriggerShareLap) else null,
                    if (isInTestGroup) NavigationItem.Destination("Import Lap", Icons.Default.Download, AppScreen.ImportLap, true, false) else null,
                    if (isInTestGroup && isLiveBroadcastEnabled) NavigationItem.Destination("Live Broadcast", Icons.Default.LiveTv, isSubItem = true, isPro = false, tintColor = Color(0xFF38BDF8), action = onTriggerBroadcast) else null
                )
            ),
            NavigationItem.Group(
                title = "GT Sport Mode",
                icon = Icons.Default.Flag,
                children = listOf(
                    NavigationItem.Destination("Driver Stats", Icons.Default.BarChart, AppScreen.GtStats, true),
                    NavigationItem.Destination("Daily Races", Icons.Default.Flag, AppScreen.DailyRaces, true),
                    NavigationItem.Destination("Time Trials", Icons.Default.Timer, AppScreen.TimeTrials, true)
                )
            ),
            NavigationItem.Group(
                title = "Settings",
                icon = Icons.Default.Settings,
                children = listOfNotNull(
                    NavigationItem.Destination("User Profile", Icons.Default.Person, AppScreen.UserProfile, true),
                    NavigationItem.Destination("Settings", Icons.Default.Settings, AppScreen.Settings, true),
                    NavigationItem.Destination("About & Support", Icons.Default.Info, AppScreen.About, true),
                    if (isInTestGroup) NavigationItem.Destination("Patreon Supporter", Icons.Default.CardGiftcard, isSubItem = true, tintColor = Color(0xFFF97316), action = onTriggerPatreon) else null,
                    NavigationItem.Destination("Logout", Icons.AutoMirrored.Filled.ExitToApp, isSubItem = true, tintColor = Color(0xFFF87171), action = onLogout)
                )
            )
        )
    }

    // Confirmation Dialog for Exit
    if (showExitConfirmDialog) {
        // The confirm button clears the dialog flag before calling onExit, so the dialog is
        // already closed if exiting does not end the process.
        AlertDialog(
            onDismissRequest = { showExitConfirmDialog = false },
            title = { Text("Exit PitCrewHub", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("Are you sure you want to quit application?", color = Color.LightGray) },
            confirmButton = {
                Button(
                    onClick = {
                        showExitConfirmDialog = false
                        onExit()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { Text("Yes, Exit") }
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirmDialog = false }) {
                    Text("Cancel", color = Color.LightGray)
                }
            },
            containerColor = Color(0xFF1E293B),
            shape = RoundedCornerShape(16.dp)
        )
    }

    // Both whens are used as expressions, so every TelemetryStatus case must be covered; a new
    // status needs a branch here and in the text mapping below.
    val statusColor = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> Color(0xFFEF4444)
        TelemetryStatus.Connecting -> Color(0xFF3B82F6)
        TelemetryStatus.Connected -> Color(0xFF10B981)
        TelemetryStatus.NoSignal -> Color(0xFF94A3B8)
    }
    // Each status gets a label that pairs with the dot colour above, and both are shown in the
    // header's connection line.
    val statusText = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> "Disconnected"
        TelemetryStatus.Connecting -> "Connecting..."
        TelemetryStatus.Connected -> "Connected (Live)"
        TelemetryStatus.NoSignal -> "No Signal"
    }

    // The drawer is 360dp wide on mobile and 300dp otherwise. The caller's modifier is applied
    // first and this width is chained after it.
    val drawerWidth = if (isMobile) 360.dp else 300.dp

    ModalDrawerSheet(
        modifier = modifier
            .width(drawerWidth)
            .fillMaxHeight(),
        drawerContainerColor = Color(0xFF0F172A),
        drawerContentColor = Color.White
    ) {
        // The 16dp padding insets the header, the list and the Exit row alike.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // Profile & connection status header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1E293B))
                    .clickable { onNavigate(AppScreen.UserProfile) }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Profile picture
                UserProfileAvatar(onClick = { onNavigate(AppScreen.UserProfile) }, size = 44.dp)

                // Horizontal gap between the avatar and the name column.
                Spacer(modifier = Modifier.width(12.dp))

                // Stacks the display name above the connection line.
                Column {
                    // Kept to a single line with an ellipsis, so a long name is cut short instead
                    // of pushing the header taller.
                    Text(
                        text = displayName,
                        color = Color.White,
                        fontSize = if (isSmallMobile) 13.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    
                    Spacer(modifier = Modifier.height(2.dp))

                    // Connection line
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An 8dp dot, clipped to a circle and filled with the status colour.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(statusColor)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Also limited to one line with an ellipsis, like the name above it.
                        Text(
                            text = statusText,
                            color = Color(0xFF94A3B8),
                            fontSize = if (isSmallMobile) 10.sp else 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF334155))
            Spacer(modifier = Modifier.height(12.dp))

            // Scrollable navigation options; the group holding the current screen starts expanded
            val activeGroupTitle = remember(currentScreen, destinations) {
                // Finds the first group with a child whose target is the current screen. For
                // example, SavedLaps gives "Telemetry". Home, or any screen not held by a group,
                // gives null, so no group starts expanded.
                destinations.filterIsInstance<NavigationItem.Group>().firstOrNull { group ->
                    group.children.any { it.targetScreen != null && it.targetScreen == currentScreen }
                }?.title
            }
            // Keyed on activeGroupTitle, so navigating to a screen in another group resets the
            // expansion to that group and discards any manual toggle. Because only one title is
            // held, at most one group is open at a time, unless two groups share a title.
            var expandedGroupTitle by remember(activeGroupTitle) {
                mutableStateOf(activeGroupTitle)
            }

            // The same scroll state drives both the scrolling column and the scrollbar overlay,
            // which keeps them in step.
            val drawerScrollState = rememberScrollState()
            // weight(1f) lets the list take the remaining height, which keeps the divider and the
            // Exit row pinned at the bottom while the list scrolls.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(drawerScrollState)
                ) {
                    // Items render in list order, with standalone destinations drawn directly and
                    // groups drawn as a header followed by their children when expanded.
                    destinations.forEach { item ->
                        // Render standalone or group
                        when (item) {
                            is NavigationItem.Destination -> {
                                // A destination is selected only when it has a target screen that
                                // equals currentScreen, so action-only items are never
                                // highlighted. On click, the action takes priority over
                                // navigation.
                                DrawerItem(
                                    title = item.title,
                                    icon = item.icon,
                                    isSelected = item.targetScreen != null && currentScreen == item.targetScreen,
                                    isSubItem = item.isSubItem,
                                    isPro = item.isPro,
                                    tintColor = item.tintColor,
                                    isMobile = isMobile,
                                    isSmallMobile = isSmallMobile,
                                    onClick = {
                                        if (item.action != null) item.action.invoke()
                                        else if (item.targetScreen != null) onNavigate(item.targetScreen)
                                    }
                                )
                            }

                            is NavigationItem.Group -> {
                                // The header is highlighted whenever one of its children is the
                                // current screen, even while the group is collapsed.
                                val isAnyChildSelected = item.children.any { it.targetScreen != null && it.targetScreen == currentScreen }
                                // Expansion is decided by comparing titles, so it depends on group
                                // titles being distinct.
                                val isExpanded = expandedGroupTitle == item.title
                                
                                // The header passes selected = false, so it never takes the
                                // selected container colour and is shown as active only through
                                // its text and icon colours. Clicking the open group collapses it;
                                // clicking another group replaces the open one.
                                NavigationDrawerItem(
                                    label = {
                                        Text(
                                            text = item.title,
                                            color = if (isAnyChildSelected) Color.White else Color(0xFFCBD5E1),
                                            fontSize = if (isSmallMobile) 11.sp else if (isMobile) 12.sp else 14.sp,
                                            fontWeight = if (isAnyChildSelected) FontWeight.Bold else FontWeight.Normal,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1
                                        )
                                    },
                                    selected = false,
                                    onClick = {
                                        expandedGroupTitle = if (expandedGroupTitle == item.title) null else item.title
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = item.icon,
                                            contentDescription = item.title,
                                            tint = if (isAnyChildSelected) Color(0xFF3B82F6) else Color(0xFF94A3B8)
                                        )
                                    },
                                    badge = {
                                        Icon(
                                            imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                            contentDescription = "Expand",
                                            tint = Color(0xFF94A3B8)
                                        )
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 2.dp, bottom = 2.dp)
                                        .pointerHoverIcon(PointerIcon.Hand),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = NavigationDrawerItemDefaults.colors(
                                        unselectedContainerColor = Color.Transparent
                                    )
                                )
                                
                                // Children exist in the composition only while their group is
                                // expanded. Each child goes through DrawerItem with the same rule
                                // that an action is preferred over navigation.
                                if (isExpanded) {
                                    // A child's own isSubItem value decides its indent, so the
                                    // indentation is not forced by being inside a group.
                                    item.children.forEach { subItem ->
                                        DrawerItem(
                                            title = subItem.title,
                                            icon = subItem.icon,
                                            isSelected = subItem.targetScreen != null && currentScreen == subItem.targetScreen,
                                            isSubItem = subItem.isSubItem,
                                            isPro = subItem.isPro,
                                            tintColor = subItem.tintColor,
                                            isMobile = isMobile,
                                            isSmallMobile = isSmallMobile,
                                            onClick = {
                                                if (subItem.action != null) subItem.action.invoke()
                                                else if (subItem.targetScreen != null) onNavigate(subItem.targetScreen)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    
                    // Adds space after the last item so it does not sit flush against the bottom
                    // divider.
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Aligned to the right edge of the Box and overlaying the column, so it takes no
                // width from the items.
                AppVerticalScrollbar(
                    drawerScrollState,
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 2.dp)
                )
            }

            // Dedicated Exit button at the bottom
            HorizontalDivider(color = Color(0xFF334155))
            // Small gap between the divider and the Exit row.
            Spacer(modifier = Modifier.height(8.dp))
            
            // Exit does not call onExit directly. It only opens the confirmation dialog, and
            // onExit runs from the dialog's confirm button.
            DrawerItem(
                title = "Exit",
                icon = Icons.Default.PowerSettingsNew,
                isSelected = false,
                isSubItem = false,
                isPro = false,
                tintColor = Color(0xFFEF4444),
                isMobile = isMobile,
                isSmallMobile = isSmallMobile,
                onClick = { showExitConfirmDialog = true }
            )
        }
    }
}

/**
 * Renders one drawer row. A non-null tintColor overrides the selection colours for both the text
 * and the icon, while selection still controls the bold weight and the container colour.
 */
@Composable
private fun DrawerItem(
    title: String,
    icon: ImageVector,
    isSelected: Boolean,
    isSubItem: Boolean,
    isPro: Boolean = false,
    tintColor: Color? = null,
    isMobile: Boolean,
    isSmallMobile: Boolean = false,
    onClick: () -> Unit
) {
    // Sub-items are indented 16dp on mobile and 32dp otherwise, and top-level rows get no extra
    // start padding.
    val paddingStart = if (isSubItem) {
        if (isMobile) 16.dp else 32.dp
    } else {
        0.dp
    }

    // The start padding is applied through the modifier, so the row's highlighted container shifts
    // along with the indent.
    NavigationDrawerItem(
        label = {
            Text(
                text = title,
                color = if (tintColor != null) tintColor else (if (isSelected) Color.White else Color(0xFFCBD5E1)),
                fontSize = when {
                    // isSmallMobile is checked first, so when both flags are true the smallest
                    // sizes win: 10/11sp on small mobile, 11/12sp on mobile (sub-item/top-level),
                    // and 14sp for every row otherwise.
                    isSmallMobile -> if (isSubItem) 10.sp else 11.sp
                    // On mobile, sub-items drop one size step below top-level rows to fit the
                    // narrower indent.
                    isMobile -> if (isSubItem) 11.sp else 12.sp
                    else -> 14.sp
                },
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        },
        selected = isSelected,
        onClick = onClick,
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = title,
                tint = if (tintColor != null) tintColor else (if (isSelected) Color(0xFF3B82F6) else Color(0xFF94A3B8))
            )
        },
        badge = if (isPro && LocalIsInTestGroup.current) {
            {
                // The PRO badge appears only when the item is marked pro and the user is in the
                // test group. Otherwise the badge slot is null and nothing is reserved for it.
                Text(
                    text = "PRO",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF0288D1))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        } else null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = paddingStart, top = 2.dp, bottom = 2.dp)
            .pointerHoverIcon(PointerIcon.Hand),
        shape = RoundedCornerShape(8.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF1E293B),
            unselectedContainerColor = Color.Transparent
        )
    )
}
