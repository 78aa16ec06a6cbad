/*
 * Shows the game stats of one saved driver for a chosen month. Every piece of screen state lives
 * in a remembered MutableState, and the whole set goes to loadInitialStats once on entry, then to
 * reloadSelectedStats after a refresh, a month step, a chart range change or a driver switch;
 * those loaders fill the holders and the UI only reads them. The tabs leave for other screens, the
 * driver menu switches profile or adds one, and three Discord dialogs build their payloads from
 * the state already loaded. A non-null tokenNoticeDialog value opens an alert whose confirm button
 * starts the login flow.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.discord.ShareProgressEntry
import com.garnonex.pitcrewhub.discord.ShareProgressPayload
import com.garnonex.pitcrewhub.getCurrentYearMonth
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import kotlinx.coroutines.launch

/**
 * The ids are matched in the tab click handler below. "stats" is this screen, so it has no branch
 * there and tapping it does nothing.
 */
private val gtStatsTabs = listOf(
    GtStatsTabItem("stats", "Driver Stats", Icons.Filled.Menu),
    GtStatsTabItem("daily", "Daily Races", Icons.Filled.ChevronRight),
    GtStatsTabItem("tt", "Time Trials", Icons.Filled.ChevronRight),
    GtStatsTabItem("telemetry", "Telemetry", Icons.Filled.ChevronRight),
    GtStatsTabItem("laps", "Saved Laps", Icons.Filled.ChevronRight)
)

/**
 * The game stats of the active driver for a month: the saved drivers' bar, the month selector, the
 * profile, career, daily race and World Series cards, and the DR points trend. Loads go through
 * loadInitialStats and reloadSelectedStats; a lapsed session opens the token notice.
 */
@Composable
fun GtStatsScreen(
    authService: SonyAuthService,
    onBackPressed: () -> Unit,
    onStartLogin: () -> Unit,
    onNavigateToTelemetry: () -> Unit,
    onNavigateToSavedLaps: () -> Unit,
    onNavigateToRacers: () -> Unit,
    onNavigateToInputTest: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToStats: (String) -> Unit,
    onOpenDrawer: () -> Unit,
    isProUser: Boolean,
    onNavigateToProScreen: () -> Unit,
    driverService: DriverManagementService = remember(authService) { DriverManagementService(authService) }
) {
    // The scope is tied to this composition: reloads, driver switches, logout and shares all
    // launch here and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as METRIC until the settings flow emits, then follows it; the value is passed to the
    // profile card, the chart and the exported chart image.
    val measurementSystem = SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC).value
    // Computed once and remembered, so the current year-month stays fixed while the screen is
    // shown. It is the upper limit of the month selector and the default month handed to both
    // loaders.
    val (defaultYear, defaultMonth) = remember { getCurrentYearMonth() }
    val selectedYear = remember { mutableStateOf(defaultYear) }
    val selectedMonth = remember { mutableStateOf(defaultMonth) }
    // "all" is the starting chart range; the chart and the progress share both treat null as "all"
    // too.
    val selectedRange = remember { mutableStateOf<String?>("all") }
    val selectedProfile = remember { mutableStateOf<PlayerProfileEntity?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts true, so the first frame shows the loading item instead of "no statistics" until the
    // first load finishes.
    val isLoading = remember { mutableStateOf(true) }
    val refreshNoticeMessage = remember { mutableStateOf<String?>(null) }
    // When non-null, the token AlertDialog near the end of this function is shown; clearing it
    // back to null closes the dialog.
    val tokenNoticeDialog = remember { mutableStateOf<TokenNoticeDialogState?>(null) }
    val activeDriverId = remember { mutableStateOf<String?>(null) }
    val availableProfiles = remember { mutableStateOf<List<PlayerProfileEntity>>(emptyList()) }
    val statsResponse = remember { mutableStateOf<SonyAuthService.StatsResponse?>(null) }
    val profileResponse = remember { mutableStateOf<SonyAuthService.UserProfileResponse?>(null) }
    val savedDrivers = remember { mutableStateOf<List<PlayerProfileEntity>>(emptyList()) }
    val historicalStatsList = remember { mutableStateOf<List<SonyAuthService.StatEntry>>(emptyList()) }
    val userActiveEventRanks = remember { mutableStateOf<List<UserActiveEventRank>>(emptyList()) }
    val flagBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val cacheSourceLabel = remember { mutableStateOf<String?>(null) }
    val cacheTimestamp = remember { mutableStateOf<Long?>(null) }
    val isLoadingActiveRanks = remember { mutableStateOf(false) }
    // The loaders fill this set; nothing in this function reads it.
    val availableYearMonths = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    val showDriverMenu = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }
    val showProgressShareDialog = remember { mutableStateOf(false) }
    val showFriendsDialog = remember { mutableStateOf(false) }
    val showActiveEventsShareDialog = remember { mutableStateOf(false) }

    // Launches reloadSelectedStats with the same 24 state holders, in the same order, that
    // loadInitialStats gets below. The trailing Unit makes the lambda type () -> Unit, so it can
    // be passed directly as an onClick. Each call starts a new coroutine and does not wait for
    // earlier ones.
    val reload = {
        scope.launch {
            reloadSelectedStats(
                selectedYear, selectedMonth, selectedRange, selectedProfile, authService, errorMessage, isLoading,
                refreshNoticeMessage, tokenNoticeDialog, activeDriverId, availableProfiles, statsResponse,
                profileResponse, driverService, savedDrivers, historicalStatsList, userActiveEventRanks, flagBitmap,
                cacheSourceLabel, cacheTimestamp, isLoadingActiveRanks, defaultYear, defaultMonth, availableYearMonths
            )
        }
        Unit
    }

    // Keyed on Unit, so the initial load runs once when the screen enters composition and not
    // again on recomposition; every later load goes through reload.
    LaunchedEffect(Unit) {
        loadInitialStats(
            selectedYear, selectedMonth, selectedRange, selectedProfile, authService, errorMessage, isLoading,
            refreshNoticeMessage, tokenNoticeDialog, activeDriverId, availableProfiles, statsResponse,
            profileResponse, driverService, savedDrivers, historicalStatsList, userActiveEventRanks, flagBitmap,
            cacheSourceLabel, cacheTimestamp, isLoadingActiveRanks, defaultYear, defaultMonth, availableYearMonths
        )
    }

    // Builds its own top bar inline instead of using GtSportTopBar. The colours match, and the
    // back icon gets extra padding.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("GT7 DRIVER STATS", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, contentDescription = "Menu") }
                        IconButton(onClick = onBackPressed) {
                            Icon(Icons.Filled.ArrowBackIosNew, contentDescription = "Back", modifier = Modifier.padding(4.dp))
                        }
                    }
                },
                actions = { UserProfileAvatar(onAvatarClicked = onNavigateToProfile, modifier = Modifier.padding(end = 12.dp)) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color(0xFF0F172A), titleContentColor = Color.White, navigationIconContentColor = Color.White
        )
            )
        },
        containerColor = Color(0xFF0F172A)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Sections of the game stats area
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only the "stats" tab is drawn as selected. Every other id navigates away through
                // its callback, and the when has no else branch, so an id not listed there does
                // nothing.
                gtStatsTabs.forEach { tab ->
                    val selected = tab.id == "stats"
                    TextButton(onClick = {
                        when (tab.id) {
                            "daily" -> onNavigateToRacers()
                            "tt" -> onNavigateToInputTest()
                            "telemetry" -> onNavigateToTelemetry()
                            "laps" -> onNavigateToSavedLaps()
                        }
                    }) {
                        Text(tab.title, color = if (selected) Color(0xFF60A5FA) else Color.LightGray, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Driver bar and actions
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Box anchors the DropdownMenu to the saved-drivers button, so the menu opens
                // beneath it.
                Box {
                    OutlinedButton(onClick = { showDriverMenu.value = true }, content = ComposableSingletons.GtStatsScreenKt.savedDriversButtonContent)
                    DropdownMenu(expanded = showDriverMenu.value, onDismissRequest = { showDriverMenu.value = false }) {
                        // The active driver is marked with "● ". A blank nickname falls back to
                        // the online id, so nickname "" with id "abc" shows "abc (abc)".
                        savedDrivers.value.forEach { p ->
                            DropdownMenuItem(
                                text = {
                                    val marker = if (p.userId == activeDriverId.value) "● " else ""
                                    Text("$marker${p.nickname.ifBlank { p.npOnlineId }} (${p.npOnlineId})")
                                },
                                onClick = {
                                    showDriverMenu.value = false
                                    scope.launch {
                                        // setActiveProfile suspends until the switch finishes, so
                                        // the reload started next already sees the new active
                                        // driver. reload starts its own coroutine, so this block
                                        // does not wait for the stats to arrive.
                                        setActiveProfile(driverService, p, authService, userActiveEventRanks, isLoadingActiveRanks, activeDriverId, selectedProfile)
                                        reload()
                                    }
                                }
                            )
                        }
                        // Adding a driver closes the menu first, then hands off to the login flow;
                        // the list only changes when a later load refreshes savedDrivers.
                        DropdownMenuItem(text = { Text("+ Add Driver") }, onClick = {
                            showDriverMenu.value = false
                            onStartLogin()
                        })
                    }
                }
                // Falls back to the online id when the nickname is blank, and to "No driver"
                // before any profile is selected.
                Text(
                    text = selectedProfile.value?.let { it.nickname.ifBlank { it.npOnlineId } } ?: "No driver",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                OutlinedButton(onClick = onStartLogin, content = ComposableSingletons.GtStatsScreenKt.addDriverButtonContent)
                // Only pro users get the friends comparison dialog; everyone else is sent to the
                // pro screen.
                OutlinedButton(
                    onClick = { if (isProUser) showFriendsDialog.value = true else onNavigateToProScreen() },
                    content = ComposableSingletons.GtStatsScreenKt.compareButtonContent
                )
                // Sharing stays disabled until a stats response is loaded, because shareGtStats
                // reads statsResponse.
                OutlinedButton(
                    onClick = { showShareDialog.value = true },
                    enabled = statsResponse.value != null,
                    content = ComposableSingletons.GtStatsScreenKt.shareButtonContent
                )
                OutlinedButton(onClick = reload, content = ComposableSingletons.GtStatsScreenKt.refreshButtonContent)
                // Logout runs in a coroutine and is given onStartLogin and activeDriverId, so
                // clearSessionAndCredentials can reset the active driver and go back to login.
                OutlinedButton(
                    onClick = { scope.launch { clearSessionAndCredentials(authService, driverService, onStartLogin, activeDriverId) } },
                    content = ComposableSingletons.GtStatsScreenKt.logoutButtonContent
                )
            }

            // Month selector: any month up to the current one
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stepping back wraps January to December of the previous year, so 2024-01 becomes
                // 2023-12. The new month is set before reload, and the load reads it.
                IconButton(onClick = {
                    if (selectedMonth.value == 1) { selectedMonth.value = 12; selectedYear.value -= 1 } else selectedMonth.value -= 1
                    reload()
                }) { Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous month", tint = Color.White) }
                // Shown as a zero-padded year and month, e.g. year 2024 and month 3 give
                // "2024-03".
                Text(
                    text = "%04d-%02d".format(selectedYear.value, selectedMonth.value),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                // Next is disabled on the current month, so the selector never goes past it.
                // Moving forward wraps December to January of the following year, so 2023-12
                // becomes 2024-01.
                val isCurrentMonth = selectedYear.value == defaultYear && selectedMonth.value == defaultMonth
                IconButton(enabled = !isCurrentMonth, onClick = {
                    if (selectedMonth.value == 12) { selectedMonth.value = 1; selectedYear.value += 1 } else selectedMonth.value += 1
                    reload()
                }) { Icon(Icons.Filled.ChevronRight, contentDescription = "Next month", tint = if (isCurrentMonth) Color.Gray else Color.White) }
                // Shown only after a loader has set a label for where the data came from.
                cacheSourceLabel.value?.let { Text(it, color = Color(0xFF94A3B8), fontSize = 12.sp) }
            }

            (errorMessage.value ?: refreshNoticeMessage.value)?.let { notice ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(if (errorMessage.value != null) Color(0x33EF4444) else Color(0x3310B981), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An error takes priority over a refresh notice and gets a red tint; a notice
                    // on its own gets a green tint.
                    Text(notice, color = Color(0xFFFDE68A), modifier = Modifier.weight(1f))
                    // Dismissing clears both messages, so a refresh notice that was hidden behind
                    // an error is dropped as well.
                    IconButton(onClick = {
                        errorMessage.value = null
                        refreshNoticeMessage.value = null
                    }, content = ComposableSingletons.GtStatsScreenKt.dismissIcon)
                }
            }

            // Read once here, so every item below uses the same response during this composition.
            val stats = statsResponse.value
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The spinner shows only while there is nothing to display yet. During a reload
                // with stats already loaded, the old cards stay on screen until the new values
                // arrive.
                if (isLoading.value && stats == null) {
                    item(content = ComposableSingletons.GtStatsScreenKt.loadingItem)
                } else if (stats == null) {
                    item(content = ComposableSingletons.GtStatsScreenKt.noStatisticsItem)
                } else {
                    val user = stats.user
                    item {
                        StatsCard("DRIVER RATING") {
                            // The name is the profile nickname unless it is blank or missing, then
                            // the stats nick_name, then "Driver".
                            val name = profileResponse.value?.nickname?.ifBlank { null } ?: user?.nick_name ?: "Driver"
                            StatRow("Driver", "$name (${user?.np_online_id ?: "-"})")
                            // Shows the class letter from mapDrLevel and the points from
                            // calculatePreciseDr; with no user in the response it shows "N/A".
                            StatRow(
                                "Driver Rating",
                                user?.let { "${mapDrLevel(it.driver_rating)} - ${formatPointsNumber(calculatePreciseDr(it.driver_rating, it.dr_point_ratio))} pts" } ?: "N/A",
                                Color(0xFF60A5FA)
                            )
                            StatRow("Sportsmanship Rating", user?.let { mapSrLevel(it.sportsmanship_rating) } ?: "N/A", Color(0xFF10B981))
                        }
                    }
                    item {
                        GameProfileCard(stats.car_life, stats.driving, stats.game_play, stats.profile, measurementSystem)
                    }
                    // Each total is the larger of the sports_mode count and the sum over
                    // sport_race_stats. For example, 120 from sports_mode and 118 summed gives
                    // 120; a missing sports_mode counts as 0 and an empty list sums to 0.
                    val totalEntries = maxOf(stats.sports_mode?.race_count ?: 0, stats.sport_race_stats.sumOf { it.race })
                    val totalWins = maxOf(stats.sports_mode?.win_count ?: 0, stats.sport_race_stats.sumOf { it.win })
                    item { SportModeCareerCard(totalEntries, totalWins, stats.sports_mode?.pole_position_count ?: 0) }
                    item {
                        // The same totals are split into daily race and World Series figures and
                        // shown side by side, because isSingleColumn is false.
                        val b = calculateSportModeBreakdown(totalEntries, totalWins, stats.sport_race_stats)
                        AdaptiveStatsRow(
                            isSingleColumn = false,
                            content1 = { m -> DailyRacesCard(b.dailyEntries, b.dailyWins, b.dailyTop5, b.dailyAvgStart, b.dailyAvgFinish, m) },
                            content2 = { m -> WorldSeriesCard(b.wsEntries, b.wsWins, b.wsTop5, b.wsAvgStart, b.wsAvgFinish, m) }
                        )
                    }
                    item {
                        // The chart gets the loaded history plus the current rating and point
                        // ratio. Picking a range stores it and reloads, so the history matches
                        // that range.
                        GtDrLineChart(
                            data = historicalStatsList.value,
                            measurementSystem = measurementSystem,
                            selectedRange = selectedRange.value ?: "all",
                            onRangeSelected = {
                                selectedRange.value = it
                                reload()
                            },
                            currentDriverRating = user?.driver_rating,
                            currentDrPointRatio = user?.dr_point_ratio,
                            driverNickname = user?.nick_name,
                            currentSafetyRating = user?.let { mapSrLevel(it.sportsmanship_rating) },
                            onShareDiscord = { showProgressShareDialog.value = true }
                        )
                    }
                    item {
                        // Lists the driver's ranks in events running now. The share button is
                        // enabled only once ranks are loaded.
                        StatsCard("MY ACTIVE EVENTS") {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    if (isLoadingActiveRanks.value) "Looking up your ranks..." else "Daily races and time trials running now",
                                    color = Color(0xFF9EAFC9), modifier = Modifier.weight(1f)
                                )
                                IconButton(
                                    onClick = { showActiveEventsShareDialog.value = true },
                                    enabled = userActiveEventRanks.value.isNotEmpty(),
                                    content = ComposableSingletons.GtStatsScreenKt.shareActiveEventsIcon
                                )
                            }
                            // The empty message appears only after the lookup has finished, so it
                            // is not shown while ranks are still loading.
                            if (!isLoadingActiveRanks.value && userActiveEventRanks.value.isEmpty()) {
                                StatRow("No times set in the active events", "-")
                            }
                            // A non-blank board classification is shown; otherwise the computed
                            // tier badge is shown.
                            userActiveEventRanks.value.forEach { r ->
                                StatRow(
                                    "${r.eventTitle} · ${r.trackName}",
                                    "${r.rankDisplay} · ${r.bestTimeStr} · ${r.deltaToP1} · ${r.classification.ifBlank { r.tierBadge }}",
                                    Color(0xFFFACC15)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears the notice and starts login. The button label depends on isExpired: an
    // update-credentials label for expired credentials, a sign-in label otherwise.
    tokenNoticeDialog.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { tokenNoticeDialog.value = null },
            title = { Text(notice.title) },
            text = { Text(notice.message) },
            confirmButton = {
                Button(
                    onClick = {
                        tokenNoticeDialog.value = null
                        onStartLogin()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
                    content = if (notice.isExpired) ComposableSingletons.GtStatsScreenKt.updateCredentialsButtonContent
                    else ComposableSingletons.GtStatsScreenKt.signInButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { tokenNoticeDialog.value = null }, content = ComposableSingletons.GtStatsScreenKt.dismissButtonContent)
            }
        )
    }

    // shareGtStats reads the profile and stats holders when the coroutine runs, not when the
    // dialog opened.
    if (showShareDialog.value) {
        DiscordShareDialog(
            title = "Share Stats to Discord",
            onDismissRequest = { showShareDialog.value = false },
            onConfirmShare = { channelId, onResult ->
                scope.launch { shareGtStats(channelId, onResult, profileResponse, statsResponse) }
            }
        )
    }

    if (showProgressShareDialog.value) {
        DiscordShareDialog(
            title = "Share DR Progress to Discord",
            onDismissRequest = { showProgressShareDialog.value = false },
            onConfirmShare = { channelId, onResult ->
                scope.launch {
                    // normalizeDataWithLatest combines the history with the current rating, and
                    // the points are computed per entry, so data and points have the same length
                    // and zip pairs them one to one.
                    val user = statsResponse.value?.user
                    val range = selectedRange.value ?: "all"
                    val data = normalizeDataWithLatest(historicalStatsList.value, user?.driver_rating, user?.dr_point_ratio)
                    val points = data.map { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }
                    val sr = user?.let { mapSrLevel(it.sportsmanship_rating) } ?: "N/A"
                    // periodDelta is the last point value minus the first: [10000, 10450] gives
                    // 450, and an empty list gives 0 - 0 = 0.
                    val payload = ShareProgressPayload(
                        channelId = channelId,
                        driverNickname = user?.nick_name ?: "Driver",
                        currentDriverRating = user?.let { mapDrLevel(it.driver_rating) } ?: "N/A",
                        currentDrPoints = points.lastOrNull() ?: 0,
                        currentSafetyRating = sr,
                        periodRange = range,
                        periodDelta = (points.lastOrNull() ?: 0) - (points.firstOrNull() ?: 0),
                        entries = data.zip(points).map { (e, p) ->
                            ShareProgressEntry(e.date, e.driver_rating, p, mapDrLevel(e.driver_rating), mapSrLevel(e.safety_rating))
                        }
                    )
                    // The PNG is drawn from the same normalized data and range as the payload.
                    // Both go to shareProgress, and its result is passed to the dialog's onResult.
                    val image = DrChartImageExporter.exportChartToPng(
                        data, user?.nick_name ?: "Driver", user?.driver_rating, user?.dr_point_ratio, sr, range, measurementSystem
                    )
                    onResult(DiscordShareApiClient.shareProgress(payload, image))
                }
            }
        )
    }

    if (showActiveEventsShareDialog.value) {
        DiscordShareDialog(
            title = "Share Active Events to Discord",
            onDismissRequest = { showActiveEventsShareDialog.value = false },
            onConfirmShare = { channelId, onResult ->
                scope.launch {
                    // The name is the stats nick_name, then the selected profile's nickname, then
                    // "Driver".
                    val name = statsResponse.value?.user?.nick_name ?: selectedProfile.value?.nickname ?: "Driver"
                    shareGtActiveEvents(channelId, name, onResult, userActiveEventRanks)
                }
            }
        )
    }

    // Picking a friend closes the dialog, then navigates to that friend's stats by user_id.
    if (showFriendsDialog.value) {
        FriendsComparisonDialog(
            sonyAuthService = authService,
            userId = activeDriverId.value,
            onDismiss = { showFriendsDialog.value = false },
            onFriendSelected = { friend ->
                showFriendsDialog.value = false
                onNavigateToStats(friend.user_id)
            }
        )
    }
}
