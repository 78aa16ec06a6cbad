package com.garnonex.pitcrewhub.telemetry.view
// The file is named ...View.kt: the Compose compiler names its own lambda class after the file
// (ComposableSingletons$TelemetryDashboardScreenKt), which the hand-written object of that name holds.

import androidx.compose.foundation.background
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
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    val status by telemetryService.status.collectAsState()
    val hijackDetected by telemetryService.streamHijackDetected.collectAsState()
    val layoutMode = SettingsManager.dashboardLayoutModeFlow.collectAsState(DashboardLayoutMode.ROWS)
    val cardTheme by SettingsManager.dashboardCardThemeFlow.collectAsState(DashboardCardTheme.MIDNIGHT_SLATE)
    val pureBlackBackgrounds = SettingsManager.pureBlackCardsBackgroundFlow.collectAsState(false)
    val savedDashboardLayouts = SettingsManager.savedDashboardLayoutsFlow.collectAsState(emptyList())
    val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC)
    val uncMode by SettingsManager.uncModeFlow.collectAsState(false)

    // The layout as rows of card ids, loaded once from the settings and saved on every change.
    val layoutRows = remember { mutableStateListOf<SnapshotStateList<String>>() }
    LaunchedEffect(Unit) {
        val stored = SettingsManager.telemetryLayoutFlow.first()
        layoutRows.clear()
        stored.forEach { row -> layoutRows.add(mutableStateListOf<String>().apply { addAll(row) }) }
    }

    // Live data and what the cards keep across packets.
    var latest by remember { mutableStateOf<GTData?>(null) }
    val inputHistory = remember { InputHistoryBuffer() }
    val historyVersion = remember { mutableIntStateOf(0) }
    val completedLaps = remember { mutableStateListOf<CompletedLapEntry>() }
    val fuelConsumptions = remember { mutableStateListOf<Float>() }
    val lapState = remember { DashboardLapState() }
    LaunchedEffect(telemetryService) {
        telemetryService.telemetryFlow.collect { packet ->
            latest = packet
            if (!packet.inRace || packet.isPaused) return@collect
            inputHistory.add(packet.throttle, packet.brake, packet.steeringAngleDegrees)
            historyVersion.intValue += 1
            lapState.onPacket(packet, completedLaps, fuelConsumptions)
        }
    }

    var showCardSelector by remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val menuScreen = remember { mutableStateOf(MobileDashboardSubMenu.MAIN) }
    var showPresets by remember { mutableStateOf(false) }
    var showThemes by remember { mutableStateOf(false) }
    var showSavePresetDialog by remember { mutableStateOf(false) }
    var showManualIpDialog by remember { mutableStateOf(false) }
    var showTrackPicker by remember { mutableStateOf(false) }
    var showVoiceField by remember { mutableStateOf(false) }
    var voiceText by remember { mutableStateOf("") }
    var voiceResult by remember { mutableStateOf<String?>(null) }

    fun saveLayout() {
        layoutRows.removeAll { it.isEmpty() }
        scope.launch { SettingsManager.saveTelemetryLayout(layoutRows.map { it.toList() }) }
    }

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
        return
    }

    val colors = resolveDashboardThemeColors(cardTheme, pureBlackBackgrounds.value)
    CompositionLocalProvider(
        LocalDashboardColors provides colors,
        LocalPureBlackBackground provides pureBlackBackgrounds.value,
        LocalUncMode provides uncMode
    ) {
        Column(modifier = Modifier.fillMaxSize().background(if (pureBlackBackgrounds.value) Color.Black else colors.dashboardBackground)) {
            // Top bar: drawer, title, connection, track and the dashboard menu.
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.headerBackground).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White) }
                Text("Live Dashboard", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                val statusColor = when (status) {
                    TelemetryStatus.Connected -> Color(0xFF10B981)
                    TelemetryStatus.Connecting -> Color(0xFF3B82F6)
                    TelemetryStatus.NoSignal -> Color(0xFFF59E0B)
                    TelemetryStatus.Disconnected -> Color(0xFFEF4444)
                }
                Box(Modifier.size(10.dp).background(statusColor, CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(status.name, color = statusColor, fontSize = 12.sp)
                telemetryService.activeTrackName?.let {
                    Spacer(Modifier.width(12.dp))
                    Text(it, color = Color(0xFF94A3B8), fontSize = 12.sp)
                }
                Spacer(Modifier.weight(1f))
                Box {
                    IconButton(onClick = { showMenu.value = true; menuScreen.value = MobileDashboardSubMenu.MAIN }) { Dash.`lambda$156627200`() }
                    DropdownMenu(
                        expanded = showMenu.value,
                        onDismissRequest = { showMenu.value = false; showPresets = false; showThemes = false },
                        modifier = Modifier.background(Color(0xFF1E293B))
                    ) {
                        when {
                            menuScreen.value == MobileDashboardSubMenu.LAYOUT_MODES -> {
                                DropdownMenuItem(text = Dash.`lambda$_589834742`, onClick = { menuScreen.value = MobileDashboardSubMenu.MAIN })
                                DropdownMenuItem(text = Dash.`lambda$1749359489`, leadingIcon = Dash.`lambda$328156292`, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewRowsDashboardLayout() }; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.`lambda$_264621694`, leadingIcon = Dash.`lambda$_1685824891`, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewTwoColumnsDashboardLayout() }; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.`lambda$2016364419`, leadingIcon = Dash.`lambda$595161222`, onClick = {
                                    scope.launch { saveSettingsFromTelemetryViewThreeColumnsDashboardLayout() }; showMenu.value = false
                                })
                            }
                            showPresets -> {
                                DropdownMenuItem(text = Dash.`lambda$_378615063`, onClick = { showPresets = false })
                                if (savedDashboardLayouts.value.isEmpty()) {
                                    DropdownMenuItem(text = Dash.`lambda$_338857084`, onClick = {}, enabled = false)
                                }
                                savedDashboardLayouts.value.forEach { preset ->
                                    DropdownMenuItem(
                                        text = { Text("${preset.name} (${preset.layoutMode})", color = Color.White, fontSize = 13.sp) },
                                        trailingIcon = {
                                            IconButton(onClick = { scope.launch { deleteSavedDashboardPreset(preset) } }) { Dash.`lambda$805880785`() }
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
                                DropdownMenuItem(text = Dash.`lambda$_167395384`, onClick = { showThemes = false })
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
                                if (pureBlackBackgrounds.value) {
                                    Box(Modifier.padding(horizontal = 12.dp).width(260.dp)) { Dash.`lambda$_127637405`() }
                                }
                            }
                            else -> {
                                DropdownMenuItem(text = { Text("Select Track", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.`lambda$104236836`, onClick = {
                                    showTrackPicker = true; showMenu.value = false
                                })
                                DropdownMenuItem(text = Dash.`lambda$417307608`, leadingIcon = Dash.`lambda$_1751766629`, onClick = {
                                    showCardSelector = true; showMenu.value = false
                                })
                                DropdownMenuItem(text = { Text("Layout", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.`lambda$328156292`, trailingIcon = Dash.`lambda$463794432`, onClick = {
                                    menuScreen.value = MobileDashboardSubMenu.LAYOUT_MODES
                                })
                                DropdownMenuItem(text = { Text("Saved Layouts", color = Color.White, fontSize = 13.sp) }, leadingIcon = Dash.`lambda$1915407324`, trailingIcon = Dash.`lambda$_239273187`, onClick = {
                                    showPresets = true
                                })
                                DropdownMenuItem(
                                    text = { Text("Card Theme", color = Color.White, fontSize = 13.sp) },
                                    leadingIcon = { Icon(Icons.Default.Palette, contentDescription = "Card Theme", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8)) },
                                    trailingIcon = Dash.`lambda$_2122653216`,
                                    onClick = { showThemes = true }
                                )
                                DropdownMenuItem(text = Dash.`lambda$_838279078`, leadingIcon = Dash.`lambda$1287613981`, onClick = {
                                    showVoiceField = true; showMenu.value = false
                                })
                            }
                        }
                    }
                }
            }

            if (hijackDetected) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF78350F)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Another app seems to have taken the game's telemetry stream.", color = Color(0xFFFDE68A), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { telemetryService.dismissStreamHijackWarning() }) { Dash.`lambda$_2122653216`() }
                }
            }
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
                        content = Dash.`lambda$1889031981`
                    )
                }
            }
            if (showVoiceField) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = voiceText, onValueChange = { voiceText = it }, singleLine = true,
                        placeholder = Dash.`lambda$2046679340`, modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = {
                        voiceResult = IntentParser.parse(voiceText, VoiceState.AwaitingCommand).toString().substringAfterLast('.').substringBefore('@')
                        voiceText = ""
                    }) { Dash.`lambda$_1290833753`() }
                    IconButton(onClick = { showVoiceField = false; voiceResult = null }) { Dash.`lambda$_1571290661`() }
                }
                voiceResult?.let { Text("Heard: $it", color = Color(0xFF94A3B8), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
            }

            // The cards: one row per layout row, or all cards flowed into two or three columns.
            val data = latest
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val rows: List<List<String>> = when (layoutMode.value) {
                    DashboardLayoutMode.ROWS -> layoutRows.map { it.toList() }
                    DashboardLayoutMode.TWO_COLUMNS -> layoutRows.flatten().chunked(2)
                    DashboardLayoutMode.THREE_COLUMNS -> layoutRows.flatten().chunked(3)
                }
                rows.forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth().height(230.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { id ->
                            DashboardCardContent(
                                id = id,
                                modifier = Modifier.weight(1f).fillMaxSize(),
                                data = data,
                                measurementSystem = measurementSystem,
                                inputHistory = inputHistory,
                                historyVersion = { historyVersion.intValue },
                                completedLaps = completedLaps,
                                fuelConsumptions = fuelConsumptions,
                                lapState = lapState
                            )
                        }
                    }
                }
            }
        }
    }

    if (showManualIpDialog) {
        var ip by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualIpDialog = false },
            title = Dash.`lambda$2021187409`,
            text = {
                OutlinedTextField(value = ip, onValueChange = { ip = it.trim() }, singleLine = true, label = Dash.`lambda$_442522142`, placeholder = Dash.`lambda$_1246937407`)
            },
            confirmButton = {
                Button(
                    onClick = { scope.launch { SettingsManager.savePlaystationIp(ip) }; showManualIpDialog = false },
                    enabled = ip.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8)),
                    content = Dash.`lambda$1036331837`
                )
            },
            dismissButton = { TextButton(onClick = { showManualIpDialog = false }, content = Dash.`lambda$_952364340`) },
            containerColor = Color(0xFF1E293B)
        )
    }

    if (showSavePresetDialog) {
        var name by remember { mutableStateOf("") }
        var overwriteId by remember { mutableStateOf<String?>(null) }
        val isMaxReached = savedDashboardLayouts.value.size >= 5
        AlertDialog(
            onDismissRequest = { showSavePresetDialog = false },
            title = { Text("Save Layout", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it.take(24) }, singleLine = true, label = Dash.`lambda$_1777895871`, supportingText = Dash.`lambda$1712656160`)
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
                        val existingId = if (isMaxReached) overwriteId ?: savedDashboardLayouts.value.firstOrNull()?.id
                        else savedDashboardLayouts.value.find { it.name.equals(name.trim(), ignoreCase = true) }?.id
                        SettingsManager.saveDashboardPreset(name, layoutRows.map { it.toList() }.filter { it.isNotEmpty() }, layoutMode.value, existingId)
                    }
                    showSavePresetDialog = false
                }, enabled = name.isNotBlank(), content = Dash.`lambda$1954252295`)
            },
            dismissButton = { TextButton(onClick = { showSavePresetDialog = false }, content = Dash.`lambda$2007229227`) },
            containerColor = Color(0xFF1E293B)
        )
    }

    if (showTrackPicker) {
        var search by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showTrackPicker = false },
            title = Dash.`lambda$1934622181`,
            text = {
                Column {
                    OutlinedTextField(value = search, onValueChange = { search = it }, singleLine = true, placeholder = Dash.`lambda$_1693958027`, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    val tracks = GT7TrackRepository.allTracks.filter { it.nameLong.contains(search, ignoreCase = true) }
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(tracks) { track ->
                            Text(
                                "${track.nameLong} (${track.lengthMeters.toInt()} m)",
                                color = Color.White, fontSize = 13.sp,
                                modifier = Modifier.fillMaxWidth().clickable {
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
            confirmButton = { TextButton(onClick = { showTrackPicker = false }, content = Dash.`lambda$988438538`) },
            containerColor = Color(0xFF1E293B)
        )
    }
}

/** Lap bookkeeping for the cards: lap times, the current lap's start and the fuel burned per lap. */
internal class DashboardLapState {
    var lastLap = -1
    var lapStartTrackTimeMs = -1
    var fuelAtLapStart = -1f
    var currentLapTimeMs = 0

    fun onPacket(packet: GTData, completedLaps: MutableList<CompletedLapEntry>, fuelConsumptions: MutableList<Float>) {
        val lap = packet.currentLap.toInt()
        if (lap != lastLap) {
            // Going up one lap completes the previous one with the game's last lap time.
            if (lastLap >= 1 && lap == lastLap + 1 && packet.lastLap > 0) {
                val best = (completedLaps.map { it.lapTimeMillis } + packet.lastLap).min()
                completedLaps.replaceAll { it.copy(isBest = it.lapTimeMillis == best) }
                completedLaps.add(0, CompletedLapEntry(lapNumber = lastLap, lapTimeMillis = packet.lastLap, isBest = packet.lastLap == best, carId = packet.carId))
                if (fuelAtLapStart > packet.currentFuel) fuelConsumptions.add(fuelAtLapStart - packet.currentFuel)
            } else if (lap < lastLap) {
                completedLaps.clear()
                fuelConsumptions.clear()
            }
            lastLap = lap
            lapStartTrackTimeMs = packet.timeOnTrack
            fuelAtLapStart = packet.currentFuel
        }
        currentLapTimeMs = if (lapStartTrackTimeMs >= 0) (packet.timeOnTrack - lapStartTrackTimeMs).coerceAtLeast(0) else 0
    }
}

@Composable
private fun DashboardCardContent(
    id: String,
    modifier: Modifier,
    data: GTData?,
    measurementSystem: MeasurementSystem,
    inputHistory: InputHistoryBuffer,
    historyVersion: () -> Int,
    completedLaps: List<CompletedLapEntry>,
    fuelConsumptions: List<Float>,
    lapState: DashboardLapState
) {
    val fuelPerLap = if (fuelConsumptions.isEmpty()) null else fuelConsumptions.average().toFloat()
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
        "gear" -> GearCard(modifier, data?.currentGear ?: 0, data?.rpm ?: 0f, data?.rpmRevWarning?.toFloat() ?: 0f, data?.rpmRevLimiter?.toFloat() ?: 0f)
        "lap_history" -> LapHistoryCard(modifier, currentLapTime = lapState.currentLapTimeMs, pastLaps = completedLaps)
        "tires" -> TireLayoutCard(modifier, data, measurementSystem)
        "timeline" -> InputTimelineCard(
            modifier, inputHistory, historyVersion,
            currentThrottleProvider = { data?.throttle ?: 0f },
            currentBrakeProvider = { data?.brake ?: 0f },
            isTcsActiveProvider = { data?.isTcsIntervening ?: false },
            isAbsActiveProvider = { data?.isAbsIntervening ?: false }
        )
        "inputs" -> DriverInputsCard(modifier, data)
        "engine_temps" -> EngineTempsCard(modifier, data?.waterTemp ?: 0f, data?.oilTemp ?: 0f, measurementSystem)
        "centripetal_accel", "g_force" -> CentripetalAccelerationCard(
            modifier, data?.carSpeed ?: 0f, data?.angularVelocityY ?: 0f, data?.throttle ?: 0f, data?.brake ?: 0f, data?.currentLap?.toInt() ?: 0
        )
        else -> {
            val def = TelemetryCardRegistry.find(id)
            DashboardCard(modifier = modifier, title = def?.name ?: id) {
                Text(def?.description ?: "Unknown card", color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
        }
    }
}
