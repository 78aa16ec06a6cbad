/*
 * Builds the app's side navigation drawer: a header with the saved display name and a telemetry
 * status dot, a scrollable menu of Home plus collapsible groups, and a bottom section with the
 * other top-level destinations and Logout. AppDrawerContent owns the fixed destination tree and
 * the per-group expansion map, and draws every destination row through DrawerItem; group headers
 * and Logout use NavigationDrawerItem directly. The drawer never navigates by itself: it marks
 * rows selected by comparing their targets with currentScreen and reports taps through onNavigate
 * or onLogout. isMobile and isSmallMobile only change width, font sizes and indents.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.readSavedGlobalName
import com.garnonex.pitcrewhub.readSavedUsername
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

/**
 * Stateless toward navigation: the caller must pass the new currentScreen back in after onNavigate
 * for the highlight to move. The only state kept here is the loaded identity and which groups are
 * open, and both are lost when the drawer leaves composition.
 */
@Composable
fun AppDrawerContent(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onLogout: () -> Unit,
    telemetryStatus: TelemetryStatus = TelemetryStatus.Disconnected,
    isMobile: Boolean = false,
    isSmallMobile: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Read saved user identity
    var username by remember { mutableStateOf<String?>(null) }
    // Both start as null, so the first frames show the fallback name until the effect below has
    // run.
    var globalName by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the names are read once each time the drawer enters composition. A name
    // changed elsewhere while the drawer stays composed is not picked up until it is recomposed
    // from scratch.
    LaunchedEffect(Unit) {
        // Assigning these state values triggers a recomposition that swaps the fallback for the
        // real name.
        username = readSavedUsername()
        globalName = readSavedGlobalName()
    }

    // Blank values count as missing. For example, globalName "" with username "sam" shows "sam",
    // and both null or blank shows "Driver".
    val displayName = globalName?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
        ?: "Driver"

    // Remembered without keys, so the tree is built once and reused on every recomposition. Its
    // titles also act as keys for expandedGroups and for the Home check in both filters below, so
    // they must stay unique and "Home" must keep its exact spelling.
    val destinations = remember {
        // Top level holds plain destinations and groups. A group's children are drawn only while
        // that group is expanded, and non-Home top-level destinations are moved to the bottom
        // section.
        listOf(
            NavigationItem.Destination("Home", Icons.Default.Home, AppScreen.Home),
            NavigationItem.Group(
                "Telemetry", Icons.Default.Dashboard,
                listOf(
                    NavigationItem.Destination("Live Dashboard", Icons.Default.Dashboard, AppScreen.Dashboard, true),
                    NavigationItem.Destination("History", Icons.Default.History, AppScreen.SavedLaps, true),
                    NavigationItem.Destination("Import Lap", Icons.Default.Download, AppScreen.ImportLap, true, true),
                    NavigationItem.Destination("Compare Lap", Icons.Default.Compare, AppScreen.CompareLap, true),
                    NavigationItem.Destination("Set Reference Lap", Icons.Default.Star, AppScreen.ReferenceLap, true, true)
                )
            ),
            NavigationItem.Group(
                "GT Sport Mode", Icons.Default.Flag,
                listOf(
                    NavigationItem.Destination("Driver Stats", Icons.Default.BarChart, AppScreen.GtStats, true),
                    NavigationItem.Destination("Daily Races", Icons.Default.Flag, AppScreen.DailyRaces, true),
                    NavigationItem.Destination("Time Trials", Icons.Default.Timer, AppScreen.TimeTrials, true)
                )
            ),
            NavigationItem.Group(
                "League Management", Icons.Default.EmojiEvents,
                listOf(
                    NavigationItem.Destination("Drivers", Icons.Default.Group, AppScreen.LeagueDrivers, true, true),
                    NavigationItem.Destination("Create a Season 🚧", Icons.Default.Add, AppScreen.CreateSeason, true, true),
                    NavigationItem.Destination("Define Tiers 🚧", Icons.Default.FormatListNumbered, AppScreen.DefineTiers, true, true),
                    NavigationItem.Destination("Standings 🚧", Icons.Default.Leaderboard, AppScreen.Standings, true, true)
                )
            ),
            NavigationItem.Destination("User Profile", Icons.Default.Person, AppScreen.UserProfile),
            NavigationItem.Destination("Settings", Icons.Default.Settings, AppScreen.Settings),
            NavigationItem.Destination("About & Support", Icons.Default.Info, AppScreen.About)
        )
    }

    // Used as a value, this when must cover every status, so a new TelemetryStatus case needs a
    // branch here and in statusText below.
    val statusColor = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> Color(0xFFEF4444)
        TelemetryStatus.Connecting -> Color(0xFF3B82F6)
        TelemetryStatus.Connected -> Color(0xFF10B981)
        TelemetryStatus.NoSignal -> Color(0xFF94A3B8)
    }

    // Shown beside the colored dot, so both mappings must stay in step for the same status.
    val statusText = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> "Disconnected"
        TelemetryStatus.Connecting -> "Connecting..."
        TelemetryStatus.Connected -> "Connected (Live)"
        TelemetryStatus.NoSignal -> "No Signal"
    }

    // The sheet is wider on mobile (360.dp) than otherwise (300.dp). fillMaxHeight lets the inner
    // SpaceBetween column push the Logout block to the bottom.
    ModalDrawerSheet(
        modifier = modifier.width(if (isMobile) 360.dp else 300.dp).fillMaxHeight(),
        drawerContainerColor = Color(0xFF0F172A),
        drawerContentColor = Color.White
    ) {
        // The first child takes weight(1f), so it fills all space left after the bottom block is
        // measured. This keeps Logout visible while the menu above scrolls.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header and scrollable menu
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // header: username + status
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
                    // The avatar gets the same callback as the surrounding row, so a tap on it
                    // also opens the user profile.
                    UserProfileAvatar(
                        onClick = { onNavigate(AppScreen.UserProfile) },
                        size = 44.dp
                    )
                    // Gap between the 44.dp avatar and the text column.
                    Spacer(modifier = Modifier.width(12.dp))
                    // Name on the first line, status dot and label on the second.
                    Column {
                        // Single line with ellipsis, so long global names cannot widen the header
                        // or push the status line down.
                        Text(
                            text = displayName,
                            color = Color.White,
                            fontSize = if (isSmallMobile) 13.sp else 15.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Small vertical gap separating the name from the status line.
                        Spacer(modifier = Modifier.height(2.dp))
                        // Status line: a colored dot followed by the status label.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 8.dp circle whose color comes from statusColor, so the connection
                            // state is visible even when the label is cut off.
                            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                            // Separates the dot from the status text.
                            Spacer(modifier = Modifier.width(6.dp))
                            // Status label in the same muted gray as unselected icons, one size
                            // step below the name.
                            Text(
                                text = statusText, color = Color(0xFF94A3B8),
                                fontSize = if (isSmallMobile) 10.sp else 11.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }

                // Spacing and a divider separate the header from the menu.
                Spacer(modifier = Modifier.height(20.dp))
                // Same divider color as the one above Logout.
                HorizontalDivider(color = Color(0xFF334155))
                // Vertical gap between the divider and the first menu entry.
                Spacer(modifier = Modifier.height(16.dp))

                // Expanded state per group title
                val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }

                // Only this inner column scrolls. Because it sits inside the weighted column, long
                // expanded groups scroll without moving the header or the bottom section.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Uses the exact negation of the bottomItems filter, so each top-level entry
                    // appears in exactly one section. After filtering, this list holds Home and
                    // the three groups.
                    destinations.filterNot {
                        it is NavigationItem.Destination && !it.isSubItem && it.title != "Home"
                    }.forEach { item ->
                        when (item) {
                            is NavigationItem.Destination -> {
                                // Top-level rows reaching here (only Home with the current tree)
                                // are highlighted when their target equals currentScreen.
                                DrawerItem(
                                    title = item.title,
                                    icon = item.icon,
                                    isSelected = currentScreen == item.targetScreen,
                                    isSubItem = item.isSubItem,
                                    isPro = item.isPro,
                                    isMobile = isMobile,
                                    isSmallMobile = isSmallMobile,
                                    onClick = { onNavigate(item.targetScreen) }
                                )
                            }
                            is NavigationItem.Group -> {
                                // Group headers are never marked selected themselves. Instead,
                                // they switch to white bold text and a blue icon when the current
                                // screen is one of their children.
                                val isAnyChildSelected = item.children.any { it.targetScreen == currentScreen }
                                // Missing keys read as collapsed, so every group starts closed,
                                // even the one holding the current screen.
                                val isExpanded = expandedGroups[item.title] ?: false
                                
                                // The click only flips this group's entry in the map and never
                                // calls onNavigate. The badge slot shows an expand or collapse
                                // chevron instead of a Pro marker.
                                NavigationDrawerItem(
                                    label = {
                                        Text(
                                            text = item.title,
                                            color = if (isAnyChildSelected) Color.White else Color(0xFFCBD5E1),
                                            fontSize = if (isSmallMobile) 11.sp else if (isMobile) 12.sp else 14.sp,
                                            fontWeight = if (isAnyChildSelected) FontWeight.Bold else FontWeight.Normal,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )
                                    },
                                    selected = false,
                                    onClick = { expandedGroups[item.title] = !isExpanded },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 2.dp, bottom = 2.dp)
                                        .pointerHoverIcon(PointerIcon.Hand),
                                    icon = { Icon(item.icon, item.title, tint = if (isAnyChildSelected) Color(0xFF3B82F6) else Color(0xFF94A3B8)) },
                                    badge = {
                                        Icon(
                                            if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                            "Expand",
                                            tint = Color(0xFF94A3B8)
                                        )
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                    colors = NavigationDrawerItemDefaults.colors(
                                        unselectedContainerColor = Color.Transparent
                                    )
                                )
                                
                                // Children are composed only while the group is open, so a
                                // collapsed group's selected child has no visible highlight except
                                // the group header styling.
                                if (isExpanded) {
                                    // Each child passes its own isSubItem to DrawerItem, which
                                    // decides how far the row is indented.
                                    item.children.forEach { child ->
                                        DrawerItem(
                                            title = child.title,
                                            icon = child.icon,
                                            isSelected = currentScreen == child.targetScreen,
                                            isSubItem = child.isSubItem,
                                            isPro = child.isPro,
                                            isMobile = isMobile,
                                            isSmallMobile = isSmallMobile,
                                            onClick = { onNavigate(child.targetScreen) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // logout button pinned to bottom
            Column {
                // Top-level destinations other than Home are listed
                // here, above the Logout divider.
                val bottomItems = destinations.filter {
                    // Groups never pass this check, so only top-level destinations appear here.
                    // Home is excluded by its title string, so renaming the "Home" entry in the
                    // list above would pull it into this section. The remaining top-level entries
                    // are drawn only here, not in the scrollable list.
                    it is NavigationItem.Destination && !it.isSubItem && it.title != "Home"
                }
                // Holds User Profile, Settings and About with the current tree, drawn in list
                // order above the divider.
                bottomItems.forEach { item ->
                    if (item is NavigationItem.Destination) {
                        // The type check just above is needed because filter keeps the
                        // NavigationItem type, and it smart-casts item for the targetScreen and
                        // isPro reads. isSubItem is forced to false, since only non-sub items pass
                        // the filter.
                        DrawerItem(
                            title = item.title,
                            icon = item.icon,
                            isSelected = currentScreen == item.targetScreen,
                            isSubItem = false,
                            isPro = item.isPro,
                            isMobile = isMobile,
                            isSmallMobile = isSmallMobile,
                            onClick = { onNavigate(item.targetScreen) }
                        )
                    }
                }

                // Space, then a divider that sets Logout apart from the destinations.
                Spacer(modifier = Modifier.height(12.dp))

                // Matches the header divider color.
                HorizontalDivider(color = Color(0xFF334155))
                // Gap between the divider and the Logout row.
                Spacer(modifier = Modifier.height(12.dp))

                // Never shown as selected. onLogout is passed as is, so the drawer does no
                // clean-up of its own before calling it.
                NavigationDrawerItem(
                    label = {
                        Text(
                            "Logout",
                            color = Color(0xFFEF4444),
                            fontSize = if (isSmallMobile) 11.sp else if (isMobile) 12.sp else 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    },
                    selected = false,
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
                    icon = { },
                    shape = RoundedCornerShape(8.dp),
                    colors = NavigationDrawerItemDefaults.colors(
                        unselectedContainerColor = Color.Transparent
                    )
                )
            }
        }
    }
}

/**
 * Shared row used for Home, group children and the bottom destinations. Selection drives text
 * color, weight, icon tint and the selected container color together, so all four change at once.
 */
@Composable
private fun DrawerItem(
    title: String,
    icon: ImageVector,
    isSelected: Boolean,
    isSubItem: Boolean,
    isPro: Boolean = false,
    isMobile: Boolean,
    isSmallMobile: Boolean = false,
    onClick: () -> Unit
) {
    // Only sub-items are indented, less on mobile (16.dp) than otherwise (32.dp). A top-level row
    // gets 0.dp at any size.
    val startPadding = if (isSubItem) (if (isMobile) 16.dp else 32.dp) else 0.dp

    // Font size checks isSmallMobile before isMobile, so a small phone uses 10.sp for sub-items
    // and 11.sp for top-level rows even if isMobile is false. Mobile uses 11.sp and 12.sp, and
    // other sizes use 14.sp for both. A null badge leaves non-Pro rows with no badge slot content.
    NavigationDrawerItem(
        label = {
            Text(
                text = title,
                color = if (isSelected) Color.White else Color(0xFFCBD5E1),
                fontSize = if (isSmallMobile) (if (isSubItem) 10.sp else 11.sp)
                           else if (isMobile) (if (isSubItem) 11.sp else 12.sp)
                           else 14.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        selected = isSelected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startPadding, top = 2.dp, bottom = 2.dp)
            .pointerHoverIcon(PointerIcon.Hand),
        icon = { Icon(icon, title, tint = if (isSelected) Color(0xFF3B82F6) else Color(0xFF94A3B8)) },
        badge = if (isPro) { { ProBadge() } } else null,
        shape = RoundedCornerShape(8.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF1E293B),
            unselectedContainerColor = Color.Transparent
        )
    )
}
