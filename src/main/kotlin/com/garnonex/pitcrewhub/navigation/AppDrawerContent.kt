/*
 * Builds the contents of the app's modal navigation drawer. The drawer has a clickable profile
 * header that shows the user's display name and telemetry connection state, a scrollable list of
 * top-level entries and collapsible groups, and an Exit entry pinned at the bottom behind a
 * confirmation dialog. AppDrawerContent builds the item tree and remembers it until its callbacks,
 * the feature flag, test-group membership or the language change. It draws each leaf through the
 * private DrawerItem, which turns selection, sub-item status, a tint override and screen size into
 * colours, font sizes and padding. A leaf either runs its own action or passes its target screen
 * to onNavigate, while a group header only toggles local expansion state.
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
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.EmojiEvents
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
import androidx.compose.material.icons.filled.Star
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.AppScreen
import com.garnonex.pitcrewhub.FeatureFlag
import com.garnonex.pitcrewhub.FeatureFlags
import com.garnonex.pitcrewhub.LocalIsInTestGroup
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.exitApp
import com.garnonex.pitcrewhub.hasDiscordSessionFlow
import com.garnonex.pitcrewhub.isDiscordLoggedInSync
import com.garnonex.pitcrewhub.readSavedGlobalName
import com.garnonex.pitcrewhub.readSavedUsername
import com.garnonex.pitcrewhub.i18n.LocalAppLanguage
import com.garnonex.pitcrewhub.i18n.I18n
import com.garnonex.pitcrewhub.i18n.StringKey
import com.garnonex.pitcrewhub.i18n.stringRes
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar

/**
 * The caller owns currentScreen and must pass the new screen back after onNavigate, or the
 * highlight and the auto-expanded group will not move. onExit defaults to exitApp() and is called
 * only from the exit dialog's confirm button. The three onTrigger callbacks may be null. Their
 * entries are still listed, and a click then falls back to the entry's targetScreen, if it has
 * one. onNavigate is not captured by the remembered item list and is applied only at click time,
 * so it needs no remember key.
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
    // Both names start as null, so the first frames show the default driver name until the effect
    // below has read the saved values.
    var username by remember { mutableStateOf<String?>(null) }
    var globalName by remember { mutableStateOf<String?>(null) }
    // App-exit confirmation.
    var showExitConfirmDialog by remember { mutableStateOf(false) }
    // The synchronous check seeds the collected state, so the first composition already reflects
    // the current login state instead of waiting for the flow to emit.
    val hasDiscordSession by hasDiscordSessionFlow.collectAsState(isDiscordLoggedInSync())

    // The effect is keyed on the session flag, so the saved names are read once on first
    // composition and again whenever the session appears or disappears. This keeps the header in
    // step with login and logout without reading storage during composition.
    LaunchedEffect(hasDiscordSession) {
        username = readSavedUsername()
        globalName = readSavedGlobalName()
    }

    // Labels are resolved for the current language, so the list is rebuilt when it changes.
    val lang = LocalAppLanguage.current
    // This name is used when neither saved name is usable.
    val defaultDriverName = stringRes(StringKey.DRIVER_DEFAULT_NAME)

    // The first non-blank value wins: globalName, then username, then the default. For example,
    // with globalName = "  " and username = "kai", ifBlank turns the blank global name into null
    // and "kai" is shown. If both names are null or blank, defaultDriverName is shown.
    val displayName = globalName?.ifBlank { null }
        ?: username?.ifBlank { null }
        ?: defaultDriverName

    // Test-group membership gates the broadcast entry here, and DrawerItem reads it again for the
    // PRO badge.
    val isInTestGroup = LocalIsInTestGroup.current
    // The flag is observed as a flow, so switching it at runtime rebuilds the item list. The
    // initial value comes from isEnabled, so the first frame already matches the current flag.
    val isLiveBroadcastEnabled by FeatureFlags.observe(FeatureFlag.LIVE_BROADCAST).collectAsState(
        initial = FeatureFlags.isEnabled(FeatureFlag.LIVE_BROADCAST)
    )

    // Every input captured by the tree must be a key here, or the remembered list keeps stale
    // lambdas or old-language labels. A caller that passes a new lambda instance on every
    // recomposition causes the list to be rebuilt each time.
    val items = remember(onLogout, onTriggerPatreon, onTriggerBroadcast, onTriggerShareLap, isInTestGroup, isLiveBroadcastEnabled, lang) {
        listOf(
            NavigationItem.Destination(I18n.get(StringKey.NAV_HOME, lang), Icons.Default.Home, AppScreen.Home),
            NavigationItem.Group(
                I18n.get(StringKey.NAV_TELEMETRY_GROUP, lang),
                Icons.Default.Dashboard,
                listOfNotNull(
                    NavigationItem.Destination(I18n.get(StringKey.NAV_DASHBOARD, lang), Icons.Default.Dashboard, AppScreen.Dashboard, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_HISTORY, lang), Icons.Default.History, AppScreen.SavedLaps, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_REFERENCE_LAPS, lang), Icons.Default.Star, AppScreen.ReferenceLap, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_COMPARE_LAPS, lang), Icons.Default.Compare, AppScreen.CompareLap, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_SHARE_LAP, lang), Icons.Default.Share, action = onTriggerShareLap, isSubItem = true, isPro = false),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_IMPORT_LAP, lang), Icons.Default.Download, AppScreen.ImportLap, isSubItem = true, isPro = false),
                    if (isInTestGroup && isLiveBroadcastEnabled) {
                        // This entry is built only when the user is in the test group and the flag
                        // is on. Otherwise the else branch yields null, listOfNotNull drops it,
                        // and the telemetry group has six children instead of seven.
                        NavigationItem.Destination(
                            I18n.get(StringKey.NAV_LIVE_BROADCAST, lang),
                            Icons.Default.LiveTv,
                            action = onTriggerBroadcast,
                            isSubItem = true,
                            isPro = false,
                            tintColor = Color(0xFF38BDF8)
                        )
                    } else null
                )
            ),
            NavigationItem.Group(
                I18n.get(StringKey.NAV_GT_SPORT_MODE, lang),
                Icons.Default.Flag,
                listOf(
                    NavigationItem.Destination(I18n.get(StringKey.NAV_DRIVER_STATS, lang), Icons.Default.BarChart, AppScreen.GtStats, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_DAILY_RACES, lang), Icons.Default.Flag, AppScreen.DailyRaces, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_TIME_TRIALS, lang), Icons.Default.Timer, AppScreen.TimeTrials, isSubItem = true),
                )
            ),
            NavigationItem.Group(
                "League Management", Icons.Default.EmojiEvents,
                listOf(
                    NavigationItem.Destination("League Racing", Icons.Default.EmojiEvents, AppScreen.LeagueDashboard, true, true),
                    NavigationItem.Destination("Drivers", Icons.Default.Group, AppScreen.LeagueDrivers, true, true),
                    NavigationItem.Destination("Create a Season 🚧", Icons.Default.Add, AppScreen.CreateSeason, true, true),
                    NavigationItem.Destination("Define Tiers 🚧", Icons.Default.FormatListNumbered, AppScreen.DefineTiers, true, true),
                    NavigationItem.Destination("Standings 🚧", Icons.Default.Leaderboard, AppScreen.Standings, true, true)
                )
            ),
            NavigationItem.Group(
                I18n.get(StringKey.NAV_SETTINGS_GROUP, lang),
                Icons.Default.Settings,
                listOfNotNull(
                    NavigationItem.Destination(I18n.get(StringKey.NAV_USER_PROFILE, lang), Icons.Default.Person, AppScreen.UserProfile, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_SETTINGS, lang), Icons.Default.Settings, AppScreen.Settings, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_ABOUT, lang), Icons.Default.Info, AppScreen.About, isSubItem = true),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_PATREON, lang), Icons.Default.CardGiftcard, action = onTriggerPatreon, isSubItem = true, tintColor = Color(0xFFF97316)),
                    NavigationItem.Destination(I18n.get(StringKey.NAV_LOGOUT, lang), Icons.AutoMirrored.Filled.ExitToApp, action = onLogout, isSubItem = true, tintColor = Color(0xFFF87171))
                )
            )
        )
    }

    // App-termination confirmation dialog.
    if (showExitConfirmDialog) {
        // The confirm button clears the flag before calling onExit, so the dialog does not stay
        // open if onExit returns without ending the process. Tapping outside the dialog and
        // pressing Cancel both only clear the flag.
        AlertDialog(
            onDismissRequest = { showExitConfirmDialog = false },
            title = { Text("Exit PitCrewHub", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("Terminate the PitCrewHub application?", color = Color(0xFF94A3B8)) },
            confirmButton = {
                Button(
                    onClick = {
                        showExitConfirmDialog = false
                        onExit()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { Text("Exit", color = Color.White, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirmDialog = false }) {
                    // Only the cancel label is looked up through stringRes.
                    Text(stringRes(StringKey.ACTION_CANCEL), color = Color(0xFF94A3B8))
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF1E293B)
        )
    }

    // Telemetry connection indicator colour and label.
    val statusDot = when (telemetryStatus) {
        // The when is used as an expression with no else branch, so these four branches must cover
        // every TelemetryStatus. A new status needs a branch here and in statusLabel.
        TelemetryStatus.Disconnected -> Color(0xFFEF4444)
        TelemetryStatus.Connecting   -> Color(0xFF3B82F6)
        TelemetryStatus.Connected    -> Color(0xFF10B981)
        TelemetryStatus.NoSignal     -> Color(0xFF94A3B8)
    }
    val statusLabel = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> stringRes(StringKey.STATUS_DISCONNECTED)
        TelemetryStatus.Connecting   -> stringRes(StringKey.STATUS_CONNECTING)
        // The " (Live)" suffix is appended after translation, so it reads the same in every
        // language.
        TelemetryStatus.Connected    -> stringRes(StringKey.STATUS_CONNECTED) + " (Live)"
        TelemetryStatus.NoSignal     -> stringRes(StringKey.STATUS_NO_SIGNAL)
    }

    // Mobile layouts get the wider drawer, 360 dp against 300 dp.
    val drawerWidth = if (isMobile) 360.dp else 300.dp
    
    ModalDrawerSheet(
        modifier = modifier.width(drawerWidth).fillMaxHeight(),
        drawerContainerColor = Color(0xFF0F172A),
        drawerContentColor = Color.White
    ) {
        // Inside this column the header and the Exit entry keep their natural height, and the nav
        // list in between takes the remaining space.
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // Profile header section
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1E293B))
                    .clickable { onNavigate(AppScreen.UserProfile) }
                    .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar has its own click handler with the same destination as the
                // surrounding row, so either tap opens UserProfile.
                UserProfileAvatar(
                    onAvatarClicked = { onNavigate(AppScreen.UserProfile) },
                    size = 44.dp
                )
                Spacer(modifier = Modifier.width(12.dp))

                Column {
                    // Long names are cut to one line with an ellipsis, so the header height stays
                    // fixed.
                    Text(
                        text = displayName,
                        color = Color.White,
                        fontSize = if (isSmallMobile) 13.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Telemetry status dot + label
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The 8 dp circle takes the colour chosen in statusDot for the current
                        // telemetry status.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(statusDot)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = statusLabel,
                            color = Color(0xFF94A3B8),
                            fontSize = if (isSmallMobile) 10.sp else 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))

            HorizontalDivider(color = Color(0xFF334155))
            Spacer(modifier = Modifier.height(12.dp))

            // This is the title of the first group whose children include the current screen, or
            // null when the screen is not inside any group, such as Home. For example, with
            // currentScreen = TimeTrials it is the GT Sport mode group title. The value is
            // recomputed when items is rebuilt, so a language change yields the translated title.
            val activeGroupTitle = remember(currentScreen, items) {
                items.filterIsInstance<NavigationItem.Group>().find { group ->
                    group.children.any { it.targetScreen == currentScreen }
                }?.title
            }

            // The expansion state is recreated whenever activeGroupTitle changes. Navigating into
            // another group opens that group and discards any manual expand or collapse, while
            // navigating within the same group keeps the user's choice. Group titles serve as
            // group identity, so each title must be unique in the current language.
            var expandedGroupTitle by remember(activeGroupTitle) {
                mutableStateOf(activeGroupTitle)
            }

            // Vertically scrollable nav list with a scrollbar.
            val drawerScrollState = rememberScrollState()
            // Giving the list weight 1f limits it to the space between the header and the Exit
            // entry, so Exit stays visible while the list scrolls.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(drawerScrollState)) {
                    // Items are drawn in list order. A top-level Destination renders directly, and
                    // a Group renders a header plus, when expanded, its children.
                    items.forEach { item ->
                        when (item) {
                            is NavigationItem.Destination -> {
                                // An entry with no target screen, such as an action entry, is
                                // never highlighted.
                                val isSelected = item.targetScreen != null && currentScreen == item.targetScreen
                                // A non-null action takes priority over targetScreen, so an entry
                                // with both runs only the action and does not navigate.
                                DrawerItem(
                                    title = item.title,
                                    icon = item.icon,
                                    isSelected = isSelected,
                                    isSubItem = item.isSubItem,
                                    isPro = item.isPro,
                                    tintColor = item.tintColor,
                                    isMobile = isMobile,
                                    isSmallMobile = isSmallMobile,
                                    onClick = {
                                        if (item.action != null) item.action.invoke()
                                        else item.targetScreen?.let { onNavigate(it) }
                                    }
                                )
                            }
                            is NavigationItem.Group -> {
                                // The header is highlighted whenever any child is the current
                                // screen, even while collapsed. This shows which closed group
                                // holds the current screen.
                                val isAnyChildSelected = item.children.any { it.targetScreen == currentScreen }
                                val isExpanded = expandedGroupTitle == item.title
                                
                                // Clicking the open group sets expandedGroupTitle to null, and
                                // clicking another group replaces it, so at most one group is open
                                // at a time. selected is always false, so a group header never
                                // gets the selected container.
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
                                    onClick = { 
                                        expandedGroupTitle = if (expandedGroupTitle == item.title) null else item.title 
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 2.dp, bottom = 2.dp)
                                        .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand),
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

                                    shape = RoundedCornerShape(8.dp),
                                    colors = NavigationDrawerItemDefaults.colors(
                                        unselectedContainerColor = Color.Transparent
                                    )
                                )
                                 
                                 // Children are composed only while their group is open. Each
                                 // child's indentation comes from its own isSubItem flag, not from
                                 // being inside a group.
                                 if (isExpanded) {
                                      item.children.forEach { child ->
                                        val isSelected = child.targetScreen != null && currentScreen == child.targetScreen
                                        DrawerItem(
                                            title = child.title,
                                            icon = child.icon,
                                            isSelected = isSelected,
                                            isSubItem = child.isSubItem,
                                            isPro = child.isPro,
                                            tintColor = child.tintColor,
                                            isMobile = isMobile,
                                            isSmallMobile = isSmallMobile,
                                            onClick = {
                                                if (child.action != null) child.action.invoke()
                                                else child.targetScreen?.let { onNavigate(it) }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // This spacer leaves a gap below the last entry at the end of the scroll
                    // range.
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // The scrollbar is placed after the column in the same Box, so it is drawn over
                // the list's end edge. It shares drawerScrollState, so the thumb tracks the list.
                AppVerticalScrollbar(
                    scrollState = drawerScrollState,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 2.dp)
                )
            }

            // Everything below this divider sits outside the scrolling area.
            HorizontalDivider(color = Color(0xFF334155))
            Spacer(modifier = Modifier.height(8.dp))

            // This entry only opens the confirmation dialog. onExit runs only from the dialog's
            // confirm button, and the entry is never shown as selected.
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
 * Draws one drawer row. The colours come from the selection state unless tintColor is set, the
 * font size and indentation come from the screen-size flags and isSubItem, and a PRO badge appears
 * only for isPro entries shown to test-group members. The caller supplies onClick, and the row
 * runs it without changes.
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
    // A non-null tintColor replaces both the icon and text colours whatever the selection state.
    // For a tinted entry, selection then shows only through the bold label and the selected
    // container colour.
    val iconTint = tintColor ?: if (isSelected) Color(0xFF3B82F6) else Color(0xFF94A3B8)
    val textTint = tintColor ?: if (isSelected) Color.White else Color(0xFFCBD5E1)

    // The pro badge is only shown to test-group members.
    val showProBadge = if (isPro) LocalIsInTestGroup.current else false
    // When the badge is hidden the lambda is null, so NavigationDrawerItem gets no badge content.
    val proBadge: (@Composable () -> Unit)? = if (showProBadge) {
        { Text("PRO", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    } else null

    // Sub-items are indented 16 dp on mobile and 32 dp otherwise, while top-level rows get none.
    // The selected container colour shows only when isSelected is true, and unselected rows stay
    // transparent.
    NavigationDrawerItem(
        label = {
            Text(
                text = title,
                color = textTint,
                fontSize = when {
                    // The first matching branch wins, so small-mobile sizing takes priority over
                    // mobile. Small-mobile sub-items get 10 sp and its top-level items 11 sp,
                    // mobile sub-items 11 sp and its top-level items 12 sp. Anything else gets 14
                    // sp, sub-item or not. With both flags true, a sub-item gets 10 sp.
                    isSmallMobile && isSubItem -> 10.sp
                    isSmallMobile -> 11.sp
                    isMobile && isSubItem -> 11.sp
                    isMobile -> 12.sp
                    else -> 14.sp
                },
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        selected = isSelected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isSubItem) (if (isMobile) 16.dp else 32.dp) else 0.dp, top = 2.dp, end = 0.dp, bottom = 2.dp)
            .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand),
        icon = { Icon(imageVector = icon, contentDescription = title, tint = iconTint) },
        badge = proBadge,
        shape = RoundedCornerShape(8.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFF1E293B),
            unselectedContainerColor = Color.Transparent
        )
    )
}
