/*
 * Runs the live dashboard screen. Each telemetry packet is stored as the latest value and handed
 * to TelemetryPacketCollector. While a race is running and not paused, the packet also goes to
 * DashboardLapState. On each recomposition, this state is packed into one DashboardLiveData, which
 * DashboardCardContent turns into a card for each id in the layout. The layout is a snapshot list
 * of rows of card ids. It is loaded once from the settings, regrouped by regroupLayout when the
 * layout mode or the row count changes, and edited by the card picker, by dragging, and by
 * restoring presets. Menus, banners and dialogs are driven by local flags and mostly write to
 * SettingsManager or the telemetry service. The top-level helpers handle the daily stint count,
 * lap bookkeeping and regrouping.
 */
package com.garnonex.pitcrewhub.telemetry.view
// The file is named ...View.kt: the Compose compiler names its own lambda class after the file
// (ComposableSingletons$TelemetryDashboardScreenKt), which the hand-written object of that name holds.

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.telemetry.engine.StintFuelShiftTracker
import com.garnonex.pitcrewhub.telemetry.engine.StintShiftStats
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.dailyStintInfo
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holder of the fixed icons, texts and button contents that the menu, banners and dialogs below
 * draw.
 */
private val Dash = `ComposableSingletons$TelemetryDashboardScreenKt`

/**
 * The live dashboard: the cards of the saved layout (rows of card ids) drawn from the telemetry
 * stream in the chosen layout mode and card theme, with the dashboard menu (track, cards, layout
 * modes, saved layouts up to 5, themes and stream mode, simulated voice command), the console IP
 * dialog while not connected, and the stream hijack warning.
 */
@Composable
fun TelemetryDashboardScreen(
    telemetryService: GT7TelemetryService,
    onNavigateToHome: () -> Unit,
    onNavigateToInputTest: () -> Unit = {},
    onNavigateSavedLaps: () -> Unit = {},
    onNavigateToProfile: (() -> Unit)? = null,
    onOpenDrawer: () -> Unit = {}
) {
    // The scope belongs to this composition. The settings writes launched from click handlers and
    // the layout save run in it, and it is also handed to the driver rating state and the drag
    // handlers.
    val scope = rememberCoroutineScope()
    val status by telemetryService.status.collectAsState()
    val hijackDetected by telemetryService.streamHijackDetected.collectAsState()
    // Kept as a State object rather than a delegated value, because the column drag handler below
    // receives the State itself. The ROWS default applies until the settings flow first emits.
    val layoutMode = SettingsManager.dashboardLayoutModeFlow.collectAsState(DashboardLayoutMode.ROWS)
    val cardTheme by SettingsManager.dashboardCardThemeFlow.collectAsState(DashboardCardTheme.MIDNIGHT_SLATE)
    // Also kept as a State object, because the stream mode toggle passes the State itself to the
    // save call.
    val pureBlackBackgrounds = SettingsManager.pureBlackCardsBackgroundFlow.collectAsState(false)
    val savedDashboardLayouts = SettingsManager.savedDashboardLayoutsFlow.collectAsState(emptyList())
    val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC)
    val uncMode by SettingsManager.uncModeFlow.collectAsState(false)

    // The layout as rows of card ids, loaded once from the settings and saved on every change.
    val layoutRows = remember { mutableStateListOf<SnapshotStateList<String>>() }
    // Keyed on Unit, so it runs once while this screen stays in composition. It takes only the
    // first stored layout; later changes to the stored value are not picked up here. Clearing
    // first makes the stored rows replace anything already present. Each row is wrapped in its own
    // snapshot list, so adding or removing a card inside a row also recomposes.
    LaunchedEffect(Unit) {
        val stored = SettingsManager.telemetryLayoutFlow.first()
        layoutRows.clear()
        stored.forEach { row -> layoutRows.add(mutableStateListOf<String>().apply { addAll(row) }) }
    }

    // Live data and what the cards keep across packets: TelemetryPacketCollector feeds the shift
    // tracker, the history buffers, the track map and the lap trace; DashboardLapState keeps the
    // completed laps.
    var latest by remember { mutableStateOf<GTData?>(null) }
    // The history buffers are plain objects. Their change is signalled through the two version
    // counters below, which are handed to the collector and read by the history cards through the
    // historyVersion lambdas.
    val inputHistory = remember { InputHistoryBuffer() }
    val gearHistory = remember { GearHistoryBuffer() }
    val gearHistoryVersion = remember { mutableStateOf(0) }
    val inputHistoryVersion = remember { mutableStateOf(0) }
    val completedLaps = remember { mutableStateListOf<CompletedLapEntry>() }
    val fuelConsumptions = remember { mutableStateOf<List<Float>>(emptyList()) }
    val lapState = remember { DashboardLapState() }
    val stintShiftTracker = remember { StintFuelShiftTracker() }
    val trackMapState = remember { TrackMapState() }
    // These three are plain collections, not snapshot state, so writing to them does not by itself
    // trigger a recomposition. They are shared by reference with the collector and the lap
    // bookkeeping.
    val completedLapTraceByLapNum = remember { mutableMapOf<Int, List<LapDistancePoint>>() }
    val currentLapTrace = remember { mutableListOf<LapDistancePoint>() }
    val completedLapDistByLapNum = remember { mutableMapOf<Int, Float>() }
    // Starts at 1 and is replaced by the day's stint number once startDailyStint has read the
    // stored count.
    val currentStintIndex = remember { mutableStateOf(1) }
    LaunchedEffect(Unit) { startDailyStint(currentStintIndex) }
    val isTimeTrialMode = remember { mutableStateOf(false) }
    // Recomputed only when layoutRows or one of its inner rows changes. It is remembered, so the
    // collector and the driver rating check keep reading the same State object.
    val activeCardIds = remember { derivedStateOf { layoutRows.flatten().toSet() } }
    val lapDistanceMeters = remember { mutableStateOf(0f) }
    val highPrecisionLapTimeMs = remember { mutableStateOf(0) }
    val lapStartTrackTimeMs = remember { mutableStateOf(0) }
    val currentLapTimeMs = remember { mutableStateOf(0) }
    val highPrecisionDeltaEnabled = SettingsManager.highPrecisionDeltaEnabledFlow.collectAsState(true)
    val persistDeltaAcrossPits by SettingsManager.persistDeltaAcrossPitsFlow.collectAsState(false)
    // Remembered without keys, so it is built once, and the references it gets here stay fixed for
    // the life of the screen. The states created inline in the argument list are held only by the
    // collector. The arguments are positional and must follow the constructor's parameter order.
    val collector = remember {
        TelemetryPacketCollector(
            stintShiftTracker, inputHistory, gearHistory, trackMapState, completedLapTraceByLapNum, currentLapTrace,
            completedLapDistByLapNum, currentStintIndex, isTimeTrialMode, fuelConsumptions, activeCardIds,
            inputHistoryVersion, gearHistoryVersion, mutableStateOf(-1), mutableStateOf(0f), mutableStateOf(0f),
            lapDistanceMeters, mutableStateOf(0f), mutableStateOf(null), mutableStateOf(null), highPrecisionLapTimeMs,
            mutableStateOf(null), mutableStateOf(0L), lapStartTrackTimeMs, currentLapTimeMs, highPrecisionDeltaEnabled
        )
    }
    // Shift tone, reference-lap brake beeps and the crew chief's answers to voice commands.
    val voiceCommands = remember(telemetryService) { VoiceCommandHandler(isTimeTrial = { telemetryService.isTimeTrialMode }) }
    DashboardAudioCues(telemetryService, voiceCommands)
    // Restarts the collection if the service instance changes. Every packet updates latest and
    // reaches the collector, including packets outside a race or while paused. Only racing,
    // unpaused packets move the lap bookkeeping on. For example, a paused packet refreshes the
    // cards but does not change the lap times.
    LaunchedEffect(telemetryService) {
        telemetryService.telemetryFlow.collect { packet ->
            latest = packet
            collector.emit(packet)
            if (!packet.inRace || packet.isPaused) return@collect
            lapState.onPacket(
                packet, completedLaps, fuelConsumptions, completedLapTraceByLapNum, currentStintIndex.value,
                isTimeTrialMode.value, telemetryService.activeTrackId, telemetryService.activeTrackName
            )
            // DashboardLapState keeps plain vars, so its lap start and lap time are copied into
            // snapshot state here. That copy is what makes the cards that read them recompose.
            lapStartTrackTimeMs.value = lapState.lapStartTrackTimeMs
            currentLapTimeMs.value = lapState.currentLapTimeMs
        }
    }

    // The driver rating cards read the game stats; an expired token asks to update it on the
    // game sign-in screen.
    val sonyAuthService = remember { SonyAuthService() }
    // Remembered without keys, so the trailing callback keeps the onNavigateToInputTest from the
    // first composition even if the caller later passes a different lambda.
    val drState = remember {
        DrTelemetryCardState(scope, sonyAuthService, DriverManagementService(sonyAuthService)) { onNavigateToInputTest() }
    }
    // The initial driver rating load runs only when a dr_status or dr_trend card is in the layout.
    // The effect is keyed on the flag, so removing such cards and adding them back loads again.
    val showsDrCards = activeCardIds.value.any { it == "dr_status" || it == "dr_trend" }
    LaunchedEffect(showsDrCards) { if (showsDrCards) drState.loadInitial() }

    // Layout editing (cards dragged to another place) and the card maximized by a double tap.
    val isLayoutEditingMode = remember { mutableStateOf(false) }
    // maximizedCardId is the id of the card shown alone, or null for the normal grid.
    // draggedCardId marks the card being dragged, and dragOffset is its displacement from its
    // laid-out position.
    val maximizedCardId = remember { mutableStateOf<String?>(null) }
    val draggedCardId = remember { mutableStateOf<String?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val dashboardCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The hover indices are set during a drag and tint the row or column under the pointer.
    val hoveredRowIndex = remember { mutableStateOf<Int?>(null) }
    val hoveredCardIndex = remember { mutableStateOf<Int?>(null) }
    // Plain maps filled by onGloballyPositioned on every layout pass. The drag handlers use them
    // to hit-test the pointer against cards and rows. Changing them causes no recomposition.
    val cardCoordinates = remember { mutableMapOf<String, LayoutCoordinates>() }
    val rowCoordinates = remember { mutableMapOf<Int, LayoutCoordinates>() }

    // In the column modes each layout row is one column, so a layout that doesn't fit the mode is
    // regrouped: up to 3 cards a row, or the cards shared out over 2 or 3 columns.
    LaunchedEffect(layoutMode.value, layoutRows.size) {
        val all = layoutRows.flatten()
        val regrouped = regroupLayout(all, layoutMode.value)
        // In ROWS mode a layout fits when no row holds more than 3 cards. In the column modes
        // fitsRows is always false, so the layout is compared with its regrouped form instead. For
        // example, in TWO_COLUMNS the rows [a,b],[c,d],[e] become [a,b,c],[d,e] and are saved,
        // while [a,b,c],[d,e] are left alone.
        val fitsRows = layoutMode.value == DashboardLayoutMode.ROWS && layoutRows.all { it.size <= 3 }
        // An empty layout is never rewritten. The equality check stops this effect from saving and
        // resetting the rows when they already match.
        if (all.isNotEmpty() && !fitsRows && regrouped != layoutRows.map { it.toList() }) {
            layoutRows.clear()
            regrouped.forEach { row -> layoutRows.add(mutableStateListOf<String>().apply { addAll(row) }) }
            SettingsManager.saveTelemetryLayout(regrouped)
        }
    }

    var showCardSelector by remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    // The menu's sub-screen. Together with showPresets and showThemes, it picks what the dropdown
    // lists, in the order checked at the when below.
    val menuScreen = remember { mutableStateOf(MobileDashboardSubMenu.MAIN) }
    var showPresets by remember { mutableStateOf(false) }
    var showThemes by remember { mutableStateOf(false) }
    var showSavePresetDialog by remember { mutableStateOf(false) }
    var showManualIpDialog by remember { mutableStateOf(false) }
    var showTrackPicker by remember { mutableStateOf(false) }
    var showVoiceField by remember { mutableStateOf(false) }
    var voiceText by remember { mutableStateOf("") }
    var voiceResult by remember { mutableStateOf<String?>(null) }

    // Drops rows left empty by a removal before saving. The copy of each row is taken inside the
    // coroutine, so it reflects the rows as they stand when the coroutine runs, not at the moment
    // of the call.
    fun saveLayout() {
        layoutRows.removeAll { it.isEmpty() }
        scope.launch { SettingsManager.saveTelemetryLayout(layoutRows.map { it.toList() }) }
    }

    // A card already in the layout is removed from its row. A new card joins the last row while
    // that row has fewer than 3 cards, and otherwise starts a new row. For example, adding tires
    // to [[speed, fuel, gear]] gives [[speed, fuel, gear], [tires]]. The 3-card limit applies in
    // every mode, and a change in the row count lets the regroup effect reshape the layout for the
    // column modes.
    if (showCardSelector) {
        TelemetryCardSelectorScreen(
            activeCardIds = layoutRows.flatten().toSet(),
            onToggleCard = { id ->
                val row = layoutRows.firstOrNull { it.contains(id) }
                if (row != null) row.remove(id)
                else if (layoutRows.isNotEmpty() && layoutRows.last().size < 3) layoutRows.last().add(id)
                else layoutRows.add(mutableStateListOf(id))
                saveLayout()
            },
            onBack = { showCardSelector = false },
            onNavigateToHome = onNavigateToHome
        )
        // Returning here skips the whole dashboard, its menu and all its dialogs while the picker
        // is open. The state remembered above this point survives, because those calls still run
        // on every composition.
        return
    }

    // The theme colours, stream mode and the flag named uncMode reach the cards through
    // composition locals instead of parameters.
    val colors = resolveDashboardThemeColors(cardTheme, pureBlackBackgrounds.value)
    CompositionLocalProvider(
        LocalDashboardColors provides colors,
        LocalPureBlackBackground provides pureBlackBackgrounds.value,
        LocalUncMode provides uncMode
    ) {
        // In stream mode, plain black replaces the theme's dashboard background.
        Column(modifier = Modifier.fillMaxSize().background(if (pureBlackBackgrounds.value) Color.Black else colors.dashboardBackground)) {
            // Top bar: drawer, title, connection, track and the dashboard menu.
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.headerBackground).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White) }
                Text("Live Dashboard", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                // The when covers all four connection statuses. The same colour is used for both
                // the dot and the status label.
                val statusColor = when (status) {
                    TelemetryStatus.Connected -> Color(0xFF10B981)
                    TelemetryStatus.Connecting -> Color(0xFF3B82F6)
                    TelemetryStatus.NoSignal -> Color(0xFFF59E0B)
                    TelemetryStatus.Disconnected -> Color(0xFFEF4444)
                }
                Box(Modifier.size(10.dp).background(statusColor, CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(status.name, color = statusColor, fontSize = 12.sp)
                // The track name appears only once the service has an active track.
                telemetryService.activeTrackName?.let {
                    Spacer(Modifier.width(12.dp))
                    Text(it, color = Color(0xFF94A3B8), fontSize = 12.sp)
                }
                Spacer(Modifier.weight(1f))
                Box {
                    // Opening the menu always starts at the main list. showPresets and showThemes
                    // are cleared on dismiss and by their own items.
                    IconButton(onClick = { showMenu.value = true; menuScreen.value = MobileDashboardSubMenu.MAIN }) { Dash.dashboardMenuIcon() }
                    DropdownMenu(
                        expanded = showMenu.value,
                        onDismissRequest = { showMenu.value = false; showPresets = false; showThemes = false },
                        modifier = Modifier.background(Color(0xFF1E293B))
                    ) {
                        // The LAYOUT_MODES sub-screen is checked before the presets and themes
                        // flags, so it wins if more than one is set.
                        when {
                            menuScreen.value == MobileDashboardSubMenu.LAYOUT_MODES -> {
                                DropdownMenuItem(text = Dash.layoutBackToMenuText, onClick = { menuScreen.value = MobileDashboardSubMenu.MAIN })
                                // Each mode item only stores the mode and closes the menu. The
                                // regroup effect above reshapes the layout once the mode flow
                                // emits the new value.
                                DropdownMenuItem(text = Dash.rowsLayoutText, leadingIcon = Dash.rowsLayoutIcon, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewRowsDashboardLayout() }; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.twoColumnsText, leadingIcon = Dash.twoColumnsIcon, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewTwoColumnsDashboardLayout() }; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.threeColumnsText, leadingIcon = Dash.threeColumnsIcon, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewThreeColumnsDashboardLayout() }; showMenu.value = false
                                })
                            }
                            showPresets -> {
                                DropdownMenuItem(text = Dash.presetsBackToMenuText, onClick = { showPresets = false })
                                // With no saved layouts, a disabled placeholder item stands in for
                                // the list.
                                if (savedDashboardLayouts.value.isEmpty()) {
                                    DropdownMenuItem(text = Dash.noSavedLayoutsText, onClick = {}, enabled = false)
                                }
                                savedDashboardLayouts.value.forEach { preset ->
                                    DropdownMenuItem(
                                        text = { Text("${preset.name} (${preset.layoutMode})", color = Color.White, fontSize = 13.sp) },
                                        trailingIcon = {
                                            IconButton(onClick = { scope.launch { deleteSavedDashboardPreset(preset) } }) { Dash.deletePresetIcon() }
                                        },
                                        onClick = {
                                            scope.launch { accessViewModelViaTelemetryViewRestoreDashboardPreset(layoutRows, preset, showMenu, menuScreen) }
                                            showPresets = false
                                        }
                                    )
                                }
                                DropdownMenuItem(
                                    text = { Text("Save current layout…", color = Color(0xFF38BDF8), fontSize = 13.sp) },
                                    onClick = { showSavePresetDialog = true; showMenu.value = false; showPresets = false }
                                )
                            }
                            showThemes -> {
                                DropdownMenuItem(text = Dash.themesBackToMenuText, onClick = { showThemes = false })
                                DashboardCardTheme.entries.forEach { theme ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                (if (theme == cardTheme) "✓ " else "") + theme.name.lowercase().split('_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } },
                                                color = Color.White, fontSize = 13.sp
                                            )
                                        },
                                        onClick = { scope.launch { saveDashboardTheme(theme) } }
                                    )
                                }
                                HorizontalDivider()
                                DropdownMenuItem(
                                    text = { Text("Stream Mode (pure black)", color = Color.White, fontSize = 13.sp) },
                                    trailingIcon = { Switch(checked = pureBlackBackgrounds.value, onCheckedChange = null) },
                                    onClick = { scope.launch { saveSettingsFromTelemetryViewPureBlackBackgrounds(pureBlackBackgrounds) } }
                                )
                                // The stream mode notice is shown only while stream mode is on.
                                if (pureBlackBackgrounds.value) {
                                    Box(Modifier.padding(horizontal = 12.dp).width(260.dp)) { Dash.streamModeNotice() }
                                }
                            }
                            else -> {
                                // Opens the track picker dialog drawn at the end of this function.
                                DropdownMenuItem(text = { Text("Select Track", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.selectTrackIcon, onClick = {
                                    showTrackPicker = true; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.selectCardsText, leadingIcon = Dash.selectCardsIcon, onClick = {
                                    showCardSelector = true; showMenu.value = false
                                })
                                // Entering edit mode also clears any maximized card, because the
                                // maximized view is not drawn while editing.
                                DropdownMenuItem(text = { Text("Edit Layout", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.bookmarksIcon, onClick = {
                                    isLayoutEditingMode.value = true; maximizedCardId.value = null; showMenu.value = false
                                })
                                DropdownMenuItem(text = { Text("Layout", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.rowsLayoutIcon, trailingIcon = Dash.layoutSubMenuArrow, onClick = {
                                    menuScreen.value = MobileDashboardSubMenu.LAYOUT_MODES
                                })
                                DropdownMenuItem(text = { Text("Saved Layouts", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.bookmarksIcon, trailingIcon = Dash.savedLayoutsSubMenuArrow, onClick = {
                                    showPresets = true
                                })
                                DropdownMenuItem(
                                    text = { Text("Card Theme", color = Color.White, fontSize = 13.sp) },
                                    leadingIcon = { Icon(Icons.Default.Palette, contentDescription = "Card Theme", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8)) },
                                    trailingIcon = Dash.cardThemeSubMenuArrow,
                                    onClick = { showThemes = true }
                                )
                                DropdownMenuItem(
                                    text = { Text("Keep delta across pit stops", color = Color.White, fontSize = 13.sp) },
                                    trailingIcon = { Switch(checked = persistDeltaAcrossPits, onCheckedChange = null) },
                                    onClick = { scope.launch { savePersistDelta(!persistDeltaAcrossPits) } }
                                )
                                DropdownMenuItem(text = Dash.simulateVoiceCommandText, leadingIcon = Dash.simulateVoiceIcon, onClick = {
                                    showVoiceField = true; showMenu.value = false
                                })
                            }
                        }
                    }
                }
            }

            // The warning stays until the service clears streamHijackDetected, which the dismiss
            // button asks it to do.
            if (hijackDetected) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF78350F)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Another app seems to have taken the game's telemetry stream.", color = Color(0xFFFDE68A), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { telemetryService.dismissStreamHijackWarning() }) { Dash.dismissIcon() }
                }
            }
            // Shown for every status except Connected, so Connecting and NoSignal also get the
            // banner and the manual IP button.
            if (status != TelemetryStatus.Connected) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF1E3A8A)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (telemetryService.isAutoDiscovery) "Searching for the PlayStation on the network…" else "Waiting for telemetry from the PlayStation…",
                        color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f)
                    )
                    Button(
                        onClick = { showManualIpDialog = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8)),
                        content = Dash.enterIpButtonContent
                    )
                }
            }
            if (showVoiceField) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = voiceText, onValueChange = { voiceText = it }, singleLine = true,
                        placeholder = Dash.voiceCommandPlaceholder, modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = {
                        voiceResult = voiceCommands.handle(voiceText).toString().substringAfterLast('.').substringBefore('@')
                        voiceText = ""
                    }) { Dash.submitVoiceCommandIcon() }
                    // Closing the field also clears the last result, so it is empty the next time
                    // the field opens.
                    IconButton(onClick = { showVoiceField = false; voiceResult = null }) { Dash.dismissIcon() }
                }
                voiceResult?.let { Text("Heard: $it", color = Color(0xFF94A3B8), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
            }

            // The cards: one row per layout row, or each layout row as one of two or three
            // columns; while editing, a card is dragged to another place, and a double tap shows
            // one card on its own.
            val data = latest
            // Developer mode: the track mapping overlay sits above the cards.
            val trackMappingModeEnabled by SettingsManager.trackMappingModeEnabledFlow.collectAsState(false)
            // The overlay reads the same latest packet as the cards, or null before the first
            // packet.
            if (trackMappingModeEnabled) TrackMappingOverlay(data)
            // The session best is the fastest completed lap that passes isLapEligibleForStintBest.
            // It uses Int.MAX_VALUE and an empty trace when no lap qualifies. For example,
            // eligible laps of 92100 and 91500 ms give 91500 and the trace of that lap. Without a
            // packet, the current lap, the game's best lap and the car id all fall back to 0.
            val reference = resolveStintDeltaReference(
                pastLaps = completedLaps, currentStintIndex = currentStintIndex.value, isTimeTrialMode = isTimeTrialMode.value,
                stintBestTime = Int.MAX_VALUE, stintBestTrace = emptyList(), persistDeltaAcrossPits = persistDeltaAcrossPits,
                sessionBestTime = completedLaps.filter { isLapEligibleForStintBest(it) }.minOfOrNull { it.lapTimeMillis } ?: Int.MAX_VALUE,
                sessionBestTrace = completedLaps.filter { isLapEligibleForStintBest(it) }.minByOrNull { it.lapTimeMillis }?.lapTrace ?: emptyList(),
                currentLap = data?.currentLap?.toInt() ?: 0, udpBestLap = data?.bestLap ?: 0,
                currentTrackId = telemetryService.activeTrackId, currentTrackName = telemetryService.activeTrackName,
                currentCarId = data?.carId ?: 0
            )
            // Rebuilt on every recomposition. The two history versions are passed as lambdas, so
            // they are read when a history card reads them. The other fields are the values at
            // this composition.
            val live = DashboardLiveData(
                data = data, measurementSystem = measurementSystem, inputHistory = inputHistory,
                historyVersion = { inputHistoryVersion.value }, gearHistory = gearHistory, gearHistoryVersion = { gearHistoryVersion.value },
                completedLaps = completedLaps, fuelConsumptions = fuelConsumptions.value, lapState = lapState,
                stintStats = stintShiftTracker.stats, trackMapState = trackMapState, reference = reference,
                lapDistanceMeters = lapDistanceMeters.value, currentLapTimeMs = highPrecisionLapTimeMs.value,
                currentStintIndex = currentStintIndex.value, isTimeTrialMode = isTimeTrialMode.value,
                onTimeTrialModeChanged = { isTimeTrialMode.value = it }, highPrecisionDeltaEnabled = highPrecisionDeltaEnabled.value,
                trackId = telemetryService.activeTrackId, drState = drState,
                onManualTrackSelected = { id ->
                    GT7TrackRepository.allTracks.find { it.id == id }?.let { track ->
                        telemetryService.activeTrackId = track.id
                        telemetryService.activeTrackName = track.nameLong
                        telemetryService.isTrackManuallySelected = true
                    }
                }
            )
            // The Done button only leaves edit mode. Each move is handled by the drag handlers.
            if (isLayoutEditingMode.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF0C4A6E)).padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Drag the cards to rearrange the layout", color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { isLayoutEditingMode.value = false }, content = Dash.doneEditingButtonContent)
                }
            }
            val maximized = maximizedCardId.value
            // The maximized view is drawn only outside edit mode, and a tap on it clears
            // maximizedCardId through ClearMaximizedCardTap.
            if (maximized != null && !isLayoutEditingMode.value) {
                Box(modifier = Modifier.fillMaxSize().padding(8.dp).pointerInput(Unit, ClearMaximizedCardTap(maximizedCardId))) {
                    DashboardCardContent(maximized, Modifier.fillMaxSize(), live)
                }
            } else {
                val columnMode = layoutMode.value != DashboardLayoutMode.ROWS
                // Records each row's or column's coordinates by its index for the drag
                // hit-testing.
                val rowModifier = { index: Int ->
                    Modifier.onGloballyPositioned { rowCoordinates[index] = it }
                }
                // The dragged card is lifted above the others with zIndex 1 and shifted by
                // dragOffset, rounded to whole pixels. Outside edit mode a tap can maximize the
                // card. In edit mode the column layouts use CardDragHandler and the rows layout
                // uses detectCardDrag. Both gesture handlers are keyed on the id and the layout
                // mode, so they restart when the mode changes.
                val cardModifier = { id: String ->
                    val dragging = draggedCardId.value == id
                    Modifier
                        .onGloballyPositioned { cardCoordinates[id] = it }
                        .zIndex(if (dragging) 1f else 0f)
                        .offset { if (dragging) dragOffset.value.round() else IntOffset.Zero }
                        .then(
                            if (!isLayoutEditingMode.value) Modifier.pointerInput(id, MaximizeCardOnTap(isLayoutEditingMode, id, maximizedCardId))
                            else if (columnMode) Modifier.pointerInput(id, layoutMode.value, CardDragHandler(
                                id, cardCoordinates, rowCoordinates, layoutRows, layoutRows, scope, draggedCardId, dragOffset,
                                dashboardCoordinates, hoveredRowIndex, hoveredCardIndex, layoutMode
                            ))
                            else Modifier.pointerInput(id, layoutMode.value) {
                                awaitPointerEventScope {
                                    detectCardDrag(
                                        id, cardCoordinates, rowCoordinates, layoutRows, scope, draggedCardId, dragOffset,
                                        dashboardCoordinates, hoveredRowIndex, hoveredCardIndex
                                    )
                                }
                            }
                        )
                        .then(if (isLayoutEditingMode.value) Modifier.border(1.dp, if (dragging) Color(0xFF38BDF8) else Color(0xFF475569), RoundedCornerShape(12.dp)) else Modifier)
                }
                // In the column modes each layout row becomes one column of equal weight. Every
                // card is a fixed 230 dp high, and the whole set of columns scrolls vertically.
                if (columnMode) {
                    Row(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)
                            .onGloballyPositioned { dashboardCoordinates.value = it },
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        layoutRows.forEachIndexed { index, column ->
                            Column(
                                modifier = Modifier.weight(1f).then(rowModifier(index))
                                    .background(if (hoveredRowIndex.value == index) Color(0x2238BDF8) else Color.Transparent),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                column.forEach { id ->
                                    DashboardCardContent(id, Modifier.fillMaxWidth().height(230.dp).then(cardModifier(id)), live)
                                }
                            }
                        }
                    }
                } else {
                    // In rows mode each layout row is 230 dp high, and its cards share the width
                    // equally through weight 1.
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)
                            .onGloballyPositioned { dashboardCoordinates.value = it },
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        layoutRows.forEachIndexed { index, row ->
                            Row(
                                modifier = Modifier.fillMaxWidth().height(230.dp).then(rowModifier(index))
                                    .background(if (hoveredRowIndex.value == index) Color(0x2238BDF8) else Color.Transparent),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                row.forEach { id ->
                                    DashboardCardContent(id, Modifier.weight(1f).fillMaxSize().then(cardModifier(id)), live)
                                }
                            }
                        }
                        // A hover index one past the last row draws an outlined 60 dp drop area
                        // below the rows. This area exists only in rows mode and only while
                        // editing.
                        if (isLayoutEditingMode.value && hoveredRowIndex.value == layoutRows.size) {
                            Box(Modifier.fillMaxWidth().height(60.dp).border(1.dp, Color(0xFF38BDF8), RoundedCornerShape(12.dp)))
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the composition-local block, so it uses its own fixed colours. Like everything
    // after the picker's early return, it is not shown while the card picker is open.
    drState.tokenExpiredDialog?.let { notice ->
        AlertDialog(
            onDismissRequest = { drState.dismissTokenExpiredDialog() },
            icon = Dash.keyIcon,
            title = { Text(notice.title, color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text(notice.message, color = Color(0xFFCBD5E1), fontSize = 13.sp) },
            confirmButton = {
                Button(
                    onClick = { drState.requestTokenUpdate() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8)),
                    content = Dash.updateTokenButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { drState.dismissTokenExpiredDialog() }, content = Dash.tokenDismissButtonContent) },
            containerColor = Color(0xFF1E293B)
        )
    }

    // The typed IP is remembered inside the if block, so it starts empty each time the dialog
    // opens. Every edit is trimmed, which keeps leading and trailing spaces out. Connect stays
    // disabled while the field is blank.
    if (showManualIpDialog) {
        var ip by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualIpDialog = false },
            title = Dash.playStationIpDialogTitle,
            text = {
                OutlinedTextField(value = ip, onValueChange = { ip = it.trim() }, singleLine = true, label = Dash.consoleIpLabel, placeholder = Dash.consoleIpPlaceholder)
            },
            confirmButton = {
                Button(
                    onClick = { scope.launch { SettingsManager.savePlaystationIp(ip) }; showManualIpDialog = false },
                    enabled = ip.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8)),
                    content = Dash.connectButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showManualIpDialog = false }, content = Dash.manualIpCancelButtonContent) },
            containerColor = Color(0xFF1E293B)
        )
    }

    // Both name and overwriteId are remembered inside the if block, so they reset each time the
    // dialog opens.
    if (showSavePresetDialog) {
        var name by remember { mutableStateOf("") }
        var overwriteId by remember { mutableStateOf<String?>(null) }
        // At 5 saved layouts, the dialog asks which preset to replace instead of adding a new one.
        val isMaxReached = savedDashboardLayouts.value.size >= 5
        AlertDialog(
            onDismissRequest = { showSavePresetDialog = false },
            title = { Text("Save Layout", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Names are cut to 24 characters as they are typed.
                    OutlinedTextField(value = name, onValueChange = { name = it.take(24) }, singleLine = true, label = Dash.layoutNameLabel, supportingText = Dash.layoutNameSupportingText)
                    if (isMaxReached) {
                        Text("5 layouts saved: pick one to replace", color = Color(0xFFF59E0B), fontSize = 12.sp)
                        savedDashboardLayouts.value.forEach { preset: SavedDashboardLayout ->
                            Text(
                                (if (overwriteId == preset.id) "● " else "○ ") + preset.name,
                                color = Color.White, fontSize = 13.sp,
                                modifier = Modifier.fillMaxWidth().clickable { overwriteId = preset.id }.padding(4.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // When full, the chosen preset is replaced, or the first saved one if none
                        // was chosen. Otherwise, a preset whose name matches the trimmed input,
                        // ignoring case, is replaced, and no match gives null for a new preset.
                        // For example, typing " race " replaces a saved "Race". Empty rows are
                        // left out of the saved layout.
                        val existingId = if (isMaxReached) overwriteId ?: savedDashboardLayouts.value.firstOrNull()?.id
                        else savedDashboardLayouts.value.find { it.name.equals(name.trim(), ignoreCase = true) }?.id
                        SettingsManager.saveDashboardPreset(name, layoutRows.map { it.toList() }.filter { it.isNotEmpty() }, layoutMode.value, existingId)
                    }
                    showSavePresetDialog = false
                }, enabled = name.isNotBlank(), content = Dash.okButtonContent)
            },
            dismissButton = { TextButton(onClick = { showSavePresetDialog = false }, content = Dash.savePresetCancelButtonContent) },
            containerColor = Color(0xFF1E293B)
        )
    }

    // The search text is remembered inside the if block, so the picker opens with an empty search
    // that lists every track.
    if (showTrackPicker) {
        var search by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showTrackPicker = false },
            title = Dash.selectTrackLayoutTitle,
            text = {
                Column {
                    OutlinedTextField(value = search, onValueChange = { search = it }, singleLine = true, placeholder = Dash.trackLayoutSearchPlaceholder, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // A case-insensitive substring match on the long track name. An empty search
                    // matches every track.
                    val tracks = GT7TrackRepository.allTracks.filter { it.nameLong.contains(search, ignoreCase = true) }
                    // The list is capped at 360 dp high so the dialog stays on screen and the list
                    // scrolls.
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(tracks) { track ->
                            Text(
                                "${track.nameLong} (${track.lengthMeters.toInt()} m)",
                                color = Color.White, fontSize = 13.sp,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Sets the same three service fields as the track map's manual
                                    // selection, then closes the picker.
                                    telemetryService.activeTrackId = track.id
                                    telemetryService.activeTrackName = track.nameLong
                                    telemetryService.isTrackManuallySelected = true
                                    showTrackPicker = false
                                }.padding(vertical = 6.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTrackPicker = false }, content = Dash.trackPickerCancelButtonContent) },
            containerColor = Color(0xFF1E293B)
        )
    }
}

/** Each opening of the dashboard starts the day's next stint (the first on a new day) and saves its number with the date. */
internal suspend fun startDailyStint(currentStintIndex: MutableState<Int>) {
    // dailyStintInfo supplies the last stored stint count and its date string.
    val (count, date) = dailyStintInfo()
    // If the stored date matches today's formatted date, the stint number continues from the
    // count: a stored 2 for today gives stint 3. Any other stored date starts again at 1.
    currentStintIndex.value = if (date == getFormattedDateString(getCurrentTimeMillis())) count + 1 else 1
    // The new number is saved, so the next opening on the same day continues from it.
    saveDailyStint(currentStintIndex)
}

/** Lap bookkeeping for the cards: lap times with their traces, the current lap's start and the fuel burned per lap. */
internal class DashboardLapState {
    /**
     * The -1 starting values mean no lap has been seen yet. While lapStartTrackTimeMs is -1, the
     * current lap time stays 0.
     */
    var lastLap = -1
    var lapStartTrackTimeMs = -1
    var fuelAtLapStart = -1f
    var currentLapTimeMs = 0

    fun onPacket(
        packet: GTData,
        completedLaps: MutableList<CompletedLapEntry>,
        fuelConsumptions: MutableState<List<Float>>,
        lapTraces: Map<Int, List<LapDistancePoint>> = emptyMap(),
        stintIndex: Int = 1,
        isTimeTrial: Boolean = false,
        trackId: String? = null,
        trackName: String? = null
    ) {
        // Nothing but the running lap time changes until the packet's lap number differs from the
        // last one seen.
        val lap = packet.currentLap.toInt()
        if (lap != lastLap) {
            // Going up one lap completes the previous one with the game's last lap time.
            if (lastLap >= 1 && lap == lastLap + 1 && packet.lastLap > 0) {
                // The best time covers the stored laps plus the new one. Every stored lap is
                // re-flagged, so a lap that equals the best stays flagged alongside the new one.
                val best = (completedLaps.map { it.lapTimeMillis } + packet.lastLap).min()
                // Fuel burned is the drop since the lap began, for example 40 to 37.5 gives 2.5. A
                // lap where the fuel rose, such as after refuelling, counts as 0.
                val burned = if (fuelAtLapStart > packet.currentFuel) fuelAtLapStart - packet.currentFuel else 0f
                completedLaps.replaceAll { it.copy(isBest = it.lapTimeMillis == best) }
                // New laps go in at index 0, so the list is newest first. Lap 1 is marked as the
                // out-lap, and its trace comes from the shared map under the lap's own number.
                completedLaps.add(
                    0,
                    CompletedLapEntry(
                        lapNumber = lastLap, lapTimeMillis = packet.lastLap, isBest = packet.lastLap == best,
                        stintIndex = stintIndex, isTimeTrial = isTimeTrial, isOutLap = lastLap == 1,
                        lapTrace = lapTraces[lastLap] ?: emptyList(), trackId = trackId, trackName = trackName,
                        carId = packet.carId, hasFuelConsumption = burned > 0f
                    )
                )
                // Only positive burns are recorded, so the per-lap average ignores laps where fuel
                // was added.
                if (burned > 0f) fuelConsumptions.value = fuelConsumptions.value + burned
            } else if (lap < lastLap) {
                completedLaps.clear()
                fuelConsumptions.value = emptyList()
            }
            lastLap = lap
            lapStartTrackTimeMs = packet.timeOnTrack
            fuelAtLapStart = packet.currentFuel
        }
        // The running lap time is track time since the lap began, floored at 0. A start of 61000
        // ms and a packet at 63500 ms give 2500.
        currentLapTimeMs = if (lapStartTrackTimeMs >= 0) (packet.timeOnTrack - lapStartTrackTimeMs).coerceAtLeast(0) else 0
    }
}

/** The layout as rows of at most 3 cards (rows mode), or the cards shared out over 2 or 3 columns. */
internal fun regroupLayout(cards: List<String>, mode: DashboardLayoutMode): List<List<String>> {
    // An empty card list gives an empty layout in every mode.
    if (cards.isEmpty()) return emptyList()
    return when (mode) {
        // ROWS mode gives rows of 3 cards, with the remainder in the last row: 7 cards become 3,
        // 3, 1.
        DashboardLayoutMode.ROWS -> cards.chunked(3)
        // The chunk size is n/2 rounded up, so there are at most 2 columns: 5 cards become columns
        // of 3 and 2.
        DashboardLayoutMode.TWO_COLUMNS -> cards.chunked((cards.size + 1) / 2)
        // The chunk size is n/3 rounded up, which can give fewer than 3 columns. For example, 4
        // cards become 2 and 2, and 7 cards become 3, 3 and 1.
        DashboardLayoutMode.THREE_COLUMNS -> cards.chunked((cards.size + 2) / 3)
    }
}

/** What the cards draw from: the latest packet and what the dashboard keeps across packets. */
internal class DashboardLiveData(
    val data: GTData?,
    val measurementSystem: MeasurementSystem,
    val inputHistory: InputHistoryBuffer,
    val historyVersion: () -> Int,
    val gearHistory: GearHistoryBuffer,
    val gearHistoryVersion: () -> Int,
    val completedLaps: List<CompletedLapEntry>,
    val fuelConsumptions: List<Float>,
    val lapState: DashboardLapState,
    val stintStats: StintShiftStats,
    val trackMapState: TrackMapState,
    val reference: StintDeltaReference,
    val lapDistanceMeters: Float,
    val currentLapTimeMs: Int,
    val currentStintIndex: Int,
    val isTimeTrialMode: Boolean,
    val onTimeTrialModeChanged: (Boolean) -> Unit,
    val highPrecisionDeltaEnabled: Boolean,
    val trackId: String?,
    val drState: DrTelemetryCardState,
    val onManualTrackSelected: (String) -> Unit
)

/**
 * Draws the card for one layout id from the shared live data. The cards' sizing comes from the
 * modifier the caller passes.
 */
@Composable
private fun DashboardCardContent(id: String, modifier: Modifier, live: DashboardLiveData) {
    val data = live.data
    val measurementSystem = live.measurementSystem
    val completedLaps = live.completedLaps
    val fuelConsumptions = live.fuelConsumptions
    /**
     * The fuel per lap is the mean of the recorded burns, for example 2.4 and 2.6 give 2.5. It is
     * null before any burn is recorded. The fuel card's laps left is then the current fuel divided
     * by it, so 30 gives 12. It stays null when there is no average or the average is 0. The
     * average lap duration is the mean completed lap time divided by 1000, in seconds.
     */
    val fuelPerLap = if (fuelConsumptions.isEmpty()) null else fuelConsumptions.average().toFloat()
    val reference = live.reference
    /**
     * Before the first packet, the numeric inputs fall back to 0, or to -1 for boost and last lap
     * and NaN for wheel rotation, so every card can draw without telemetry. The session stats
     * card's stint fastest is the quickest completed lap, or 0 when there is none. The lap history
     * card reads the lap bookkeeping's own lap time, while the delta and coaching cards get the
     * high-precision timer. The centripetal_accel and g_force ids draw the same card.
     */
    when (id) {
        "speed" -> SpeedCard(modifier, data?.carSpeed ?: 0f, measurementSystem)
        "session_stats" -> SessionStatsCard(
            modifier,
            position = data?.currentPosition?.toInt() ?: 0,
            totalPositions = data?.totalPositions?.toInt() ?: 0,
            currentLap = data?.currentLap?.toInt() ?: 0,
            totalLaps = data?.totalLaps?.toInt() ?: 0,
            fastestLapTime = data?.bestLap ?: 0,
            stintFastestTime = completedLaps.minOfOrNull { it.lapTimeMillis } ?: 0
        )
        "fuel" -> FuelCard(
            modifier,
            currentFuel = data?.currentFuel ?: 0f,
            fuelCapacity = data?.fuelCapacity ?: 0f,
            fuelPerLap = fuelPerLap,
            lapsLeft = fuelPerLap?.let { if (it > 0f) (data?.currentFuel ?: 0f) / it else null },
            measurementSystem = measurementSystem,
            avgLapDurationSec = completedLaps.takeIf { it.isNotEmpty() }?.map { it.lapTimeMillis }?.average()?.toFloat()?.div(1000f)
        )
        "fuel_strategy" -> FuelStrategyCard(modifier, live.stintStats)
        "gear" -> GearCard(modifier, data?.currentGear ?: 0, data?.rpm ?: 0f, data?.rpmRevWarning?.toFloat() ?: 0f, data?.rpmRevLimiter?.toFloat() ?: 0f)
        "gear_led" -> GearLedCard(modifier, data?.currentGear ?: 0, data?.rpm ?: 0f, data?.rpmRevWarning?.toFloat() ?: 0f, data?.rpmRevLimiter?.toFloat() ?: 0f)
        "lap_history" -> LapHistoryCard(modifier, currentLapTime = live.lapState.currentLapTimeMs, pastLaps = completedLaps)
        "tires" -> TireLayoutCard(modifier, data, measurementSystem)
        "perfect_tires" -> PerfectTiresOverlayCard(modifier, data)
        "timeline" -> InputTimelineCard(
            modifier, live.inputHistory, live.historyVersion,
            currentThrottleProvider = { data?.throttle ?: 0f },
            currentBrakeProvider = { data?.brake ?: 0f },
            isTcsActiveProvider = { data?.isTcsIntervening ?: false },
            isAbsActiveProvider = { data?.isAbsIntervening ?: false }
        )
        "inputs" -> DriverInputsCard(modifier, data)
        "turbo" -> TurboCard(modifier, data?.boost ?: -1f, data?.oilPressure ?: 0f, measurementSystem)
        "steering_wheel" -> WheelRotationCard(modifier, data?.angularVelocityY ?: 0f, data?.carSpeed ?: 0f, data?.wheelRotationRadians ?: Float.NaN)
        "steering_history" -> SteeringHistoryCard(modifier, live.inputHistory, live.historyVersion, { data?.steeringAngleDegrees ?: 0f })
        "gear_history" -> GearHistoryCard(modifier, live.gearHistory, live.gearHistoryVersion, { data?.currentGear?.toInt() ?: 0 })
        "track_map" -> TrackMapCard(
            modifier, live.trackMapState, data?.positionX ?: 0f, data?.positionZ ?: 0f, data?.carSpeed ?: 0f,
            data?.throttle ?: 0f, data?.brake ?: 0f, data?.rotationYaw ?: 0f, data?.currentLap?.toInt() ?: 0, data?.inRace ?: false,
            announcedTrackId = live.trackId, onManualTrackSelected = live.onManualTrackSelected
        )
        "stint_delta" -> StintDeltaCard(
            modifier, live.currentLapTimeMs, live.lapDistanceMeters, reference.bestTrace, reference.bestLapTimeMs,
            reference.bestLapNumber, data?.lastLap ?: -1, null, data, live.isTimeTrialMode, live.onTimeTrialModeChanged,
            live.highPrecisionDeltaEnabled
        )
        "simple_delta" -> SimpleDeltaCard(
            modifier, live.currentLapTimeMs, live.lapDistanceMeters, reference.bestTrace, reference.bestLapTimeMs,
            reference.bestLapNumber, data, live.highPrecisionDeltaEnabled
        )
        "centripetal_accel", "g_force" -> CentripetalAccelerationCard(
            modifier, data?.carSpeed ?: 0f, data?.angularVelocityY ?: 0f, data?.throttle ?: 0f, data?.brake ?: 0f, data?.currentLap?.toInt() ?: 0
        )
        "engine_temps" -> EngineTempsCard(modifier, data?.waterTemp ?: 0f, data?.oilTemp ?: 0f, measurementSystem)
        "time_of_day" -> TimeOfDayCard(modifier, data)
        "dr_status" -> DrStatusCard(modifier, live.drState)
        "dr_trend" -> DrTrendCard(modifier, live.drState)
        "suspension" -> SuspensionCard(modifier, data)
        "tire_slip" -> TireSlipCard(data, modifier)
        "handling_balance" -> HandlingBalanceCard(data, modifier)
        "last_corner_coach" -> LastCornerCoachCard(
            data, modifier, measurementSystem, live.lapDistanceMeters, live.currentLapTimeMs, live.isTimeTrialMode, reference.bestTrace
        )
        "trail_braking" -> TrailBrakingCard(
            data, modifier, measurementSystem, live.lapDistanceMeters, live.currentLapTimeMs, live.isTimeTrialMode, reference.bestTrace
        )
        "micro_sectors" -> MicroSectorsCard(
            data, modifier, completedLaps, live.currentStintIndex, live.trackId, data?.carId ?: 0, live.isTimeTrialMode,
            live.lapDistanceMeters, live.currentLapTimeMs, reference.bestTrace
        )
        else -> {
            // An id not handled above is looked up in the registry. Its name falls back to the raw
            // id and its description to "Unknown card", so the card still shows a titled frame.
            val def = TelemetryCardRegistry.find(id)
            DashboardCard(modifier = modifier, title = def?.name ?: id) {
                Text(def?.description ?: "Unknown card", color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
        }
    }
}
