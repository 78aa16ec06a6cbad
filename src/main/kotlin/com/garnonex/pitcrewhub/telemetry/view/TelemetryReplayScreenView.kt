package com.garnonex.pitcrewhub.telemetry.view
// The file is named ...View.kt: the Compose compiler names its own lambda class after the file
// (ComposableSingletons$TelemetryReplayScreenKt), which the hand-written ComposableSingletons.TelemetryReplayScreenKt is.

import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import com.garnonex.pitcrewhub.LocalNavigateToHome
import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.telemetry.view.video.ReplayVideoPlayer
import com.garnonex.pitcrewhub.data.getAppDatabase
import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.ui.text.rememberTextMeasurer

private suspend fun loadReplayLap(
	lap: SavedLapEntity,
	lapDataList: MutableState<List<GTData>?>,
	activeCarInfo: MutableState<CarInfoEntity?>
) {
	val bytes = readTelemetryData(lap.filePath)
	// A failed read leaves the old lap data, but car info still loads.
	if (bytes != null) {
		val packetSize = 0x128
		// Whole 296-byte packets only; e.g. 600 bytes yields 2 packets and the trailing 8 are
		// ignored.
		val count = bytes.size / packetSize
		val list = MutableList(count) { i ->
			val packetBytes = bytes.copyOfRange(i * packetSize, (i + 1) * packetSize)
			GTData.parse(packetBytes)
		}
		lapDataList.value = list
	}

	val db = getAppDatabase()
	val carDao = db.carInfoDao()
	val car = carDao.getCarById(lap.carId)
	activeCarInfo.value = car
}

// Replays a saved lap frame by frame.
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun TelemetryReplayScreen(
    lap: SavedLapEntity,
    onBack: () -> Unit
) {
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val lapDataState = remember { mutableStateOf<List<GTData>>(emptyList()) }
    var lapData by lapDataState
    val currentFrameIndexState = remember { mutableStateOf(0) }
    var currentFrameIndex by currentFrameIndexState
    
    val isPlayingState = remember { mutableStateOf(false) }
    
    var isPlaying by isPlayingState
    val playbackSpeedState = remember { mutableStateOf(1.0f) }
    var playbackSpeed by playbackSpeedState
    val activeCarInfoState = remember { mutableStateOf<CarInfoEntity?>(null) }
    var activeCarInfo by activeCarInfoState
    val isTablet = isTabletDevice()

    val coroutineScope = rememberCoroutineScope()

    // === Replay Layout Customization ===
    val savedReplayLayout by SettingsManager.replayLayoutFlow.collectAsState(
        initial = if (isMobilePlatform()) SettingsManager.getDefaultReplayLayoutForPlatform() else SettingsManager.defaultReplayLayout
    )
    val activeCards = remember { mutableStateListOf<String>() }
    val allPossibleReplayCards = remember { ReplayCardRegistry.ALL_CARDS.map { it.id to it.name } }
    val showLayoutMenuState = remember { mutableStateOf(false) }
    var showLayoutMenu by showLayoutMenuState
    val maximizedCardIdState = remember { mutableStateOf<String?>(null) }
    var maximizedCardId by maximizedCardIdState

    // Initialize active cards from settings
    LaunchedEffect(savedReplayLayout) {
        // Validate saved layout IDs
        val validCards = savedReplayLayout.filter { id ->
            allPossibleReplayCards.any { it.first == id }
        }
        
        // Update active cards if empty or changed
        if (activeCards.isEmpty() || activeCards.toList() != validCards) {
            // The list is replaced wholesale so unknown IDs filtered out above never reach the
            // layout.
            activeCards.clear()
            // Phones that are not tablets show at most 4 cards and everything else shows 6. Saved
            // IDs beyond the cap are dropped in order.
            val maxCards = if (isMobilePlatform() && !isTablet) 4 else 6
            activeCards.addAll(validCards.take(maxCards))
        }
    }

    // Timeline / Pedal History buffer
    val timelineHistory = remember { InputHistoryBuffer(1800) }
    val timelineVersionState = remember { mutableStateOf(0) } // Dummy state to trigger recomposition on update
    var timelineVersion by timelineVersionState

    // Gear History buffer
    val gearHistory = remember { GearHistoryBuffer(1800) }
    val gearHistoryVersionState = remember { mutableStateOf(0) }
    var gearHistoryVersion by gearHistoryVersionState

    // Persistence Flows
    val measurementSystemState = SettingsManager.measurementSystemFlow.collectAsState(initial = MeasurementSystem.METRIC)
    val measurementSystem by measurementSystemState
    SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(initial = 2.0f)

    // Fetches and prepares the whole lap upfront
    LaunchedEffect(lap) {
        isLoading = true
        // Run the loading on a background dispatcher
        withContext(Dispatchers.Default) {
            loadLapData(lap, lapDataState, activeCarInfoState)
        }
        // Playback and buffer effects key on lapData, so they only start once loading has set it.
        isLoading = false
    }

    // Update buffers when currentFrameIndex changes
    LaunchedEffect(currentFrameIndex, lapData, activeCards.toList(), maximizedCardId) {
        // The pedal history and timeline cards share one buffer, as does the maximized card.
        val needsPedaHistory = activeCards.contains("pedal_history") || activeCards.contains("timeline") || maximizedCardId == "pedal_history" || maximizedCardId == "timeline"
        val needsGearHistory = activeCards.contains("gear_history") || maximizedCardId == "gear_history"

        if (lapData.isNotEmpty()) {
            // Buffers are cleared only for cards that are visible, so hidden cards cost no work.
            if (needsPedaHistory) timelineHistory.clear()
            if (needsGearHistory) gearHistory.clear()

            if (needsPedaHistory || needsGearHistory) {
                 // The buffers are rebuilt from scratch on every frame change, so seeking
                 // backwards shows the correct history. The range is inclusive, so frame 2000
                 // replays samples 200..2000, which is 1801 samples.
                 val startIdx = maxOf(0, currentFrameIndex - 1800)
                 val endIdx = currentFrameIndex
                 for (i in startIdx..endIdx) {
                     // This relies on currentFrameIndex being a valid index into lapData.
                     val p = lapData[i]
                     if (needsPedaHistory) timelineHistory.add(p.throttle, p.brake)
                     if (needsGearHistory) gearHistory.add(p.currentGear.toInt(), p.rpm, p.carId, p.rpmRevWarning.toInt(), p.rpmRevLimiter.toInt())
                 }
                 // The buffers change in place, which Compose does not observe. Bumping the
                 // counters makes the cards that read them recompose.
                 if (needsPedaHistory) timelineVersion++
                 if (needsGearHistory) gearHistoryVersion++
            }
        }
    }

    // Playback advances by real elapsed time scaled by the playback speed,
    // so it does not depend on how often this loop actually runs.
    LaunchedEffect(isPlaying, playbackSpeed, lapData) {

        // Each sample holds its share of the lap time, as the time label shows it (1/30 s at 30 Hz);
        // a lap with no time keeps approx 16.67ms.
        val targetFrameTimeMs = (lap.lapTimeMillis.toFloat() / lapData.lastIndex).takeIf { it > 0f } ?: 16.67f
        
        if (isPlaying && lapData.isNotEmpty()) {
            // The clock restarts each time this effect starts, so time spent paused or before a
            // speed change is never counted.
            var lastTime = getCurrentTimeMillis()
            var accumulatedSimTimeMs = 0f
            // A speed change restarts this effect, which drops any partially accumulated frame
            // time.
            while (isPlaying && currentFrameIndex < lapData.lastIndex) {
                 // Target 60Hz but measure and accumulate real elapsed time
                 delay(16) 
                 val now = getCurrentTimeMillis()
                 // A clock that steps backwards counts as zero elapsed time instead of rewinding
                 // playback.
                 val realElapsedMs = (now - lastTime).coerceAtLeast(0L)
                 lastTime = now
                 
                 // Multiply real elapsed time by the user's playback speed multiplier
                 accumulatedSimTimeMs += realElapsedMs * playbackSpeed
                 
                 // Extract how many samples we should advance to match accumulated sim time
                 val numFramesToAdvance = (accumulatedSimTimeMs / targetFrameTimeMs).toInt()
                 
                 // Below one frame of sim time nothing moves and time keeps accumulating. At 0.25x
                 // each 16 ms tick adds about 4 ms, so a 30 Hz frame advances every eight or nine ticks.
                 if (numFramesToAdvance > 0) {
                     // Subtract the actual sim time we consumed
                     accumulatedSimTimeMs -= (numFramesToAdvance * targetFrameTimeMs)
                     val nextFrame = currentFrameIndex + numFramesToAdvance
                     
                     // Reaching or overshooting the last sample clamps to the final frame and stops
                     // playback, so the index never leaves lapData.
                     if (nextFrame >= lapData.lastIndex) {
                          // Reached end of lap
                          currentFrameIndex = lapData.lastIndex
                          isPlaying = false 
                     } else {
                          currentFrameIndex = nextFrame
                     }
                 }
            }
        }
    }

    // The lap as linked to its video: a new link or lap-start offset shows at once.
    val replayLaps = remember(lap) { mutableStateOf(listOf(lap)) }
    val showLinkVideoDialog = remember { mutableStateOf(false) }
    val showSaveReplayPresetDialog = remember { mutableStateOf(false) }
    if (showLinkVideoDialog.value) {
        LinkLapVideoDialog(replayLaps.value.first(), remember { getAppDatabase().savedLapDao() }, replayLaps, showLinkVideoDialog)
    }

    Scaffold(
        topBar = {
            replayAppBar(
                lap = lap,
                allPossibleReplayCards = allPossibleReplayCards,
                maximizedCardId = maximizedCardIdState,
                showLayoutMenu = showLayoutMenuState,
                activeCards = activeCards,
                isTablet = isTablet,
                coroutineScope = coroutineScope,
                onBack = onBack,
                showLinkVideoDialog = showLinkVideoDialog,
                showSaveReplayPresetDialog = showSaveReplayPresetDialog
            )
        },
        containerColor = Color(0xFF0F172A)
    ) { paddingValues ->
        replayBody(
            lap = replayLaps.value.first(),
            replayLaps = replayLaps,
            showLinkVideoDialog = showLinkVideoDialog,
            isOverlayActive = showLinkVideoDialog.value || showSaveReplayPresetDialog.value,
            isLoading = isLoadingState,
            lapData = lapDataState,
            currentFrameIndex = currentFrameIndexState,
            activeCards = activeCards,
            isPlaying = isPlayingState,
            playbackSpeed = playbackSpeedState,
            maximizedCardId = maximizedCardIdState,
            timelineHistory = timelineHistory,
            gearHistory = gearHistory,
            measurementSystem = measurementSystemState,
            timelineVersion = timelineVersionState,
            gearHistoryVersion = gearHistoryVersionState,
            carInfo = activeCarInfoState,
            paddingValues = paddingValues
        )
    }
}

/**
 * Renders one replay card slot by id from the frame in data. The timeline and gear history
 * buffers, the track points and the frame index are passed through to their cards unchanged.
 */
@Composable
fun RenderReplayCardSlot(
    cardId: String,
    data: GTData?,
    measurementSystem: MeasurementSystem,
    timelineHistory: InputHistoryBuffer,
    timelineVersion: Int,
    gearHistory: GearHistoryBuffer,
    gearHistoryVersion: Int,
    currentLapTime: Int,
    lapDataList: List<GTData>,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    carInfo: CarInfoEntity?,
    lap: SavedLapEntity? = null
) {
    // Each card id picks one card, and any unmatched id draws an empty tile, so a new card id
    // needs its own branch here. A null frame gives zeros, Offset.Zero for the map position and
    // lap 1. A saved lap's number or time is used only when it is above zero; otherwise the
    // frame's value is used. For example, lapNumber 0 falls back to data.currentLap, or 1 with no
    // frame. In session_stats, the last and best lap both take the saved lap time when it is
    // positive, and otherwise the frame's bestLap. The timeline and gear history cards get their
    // version and current values as lambdas, so they are read when the card calls them.
    when (cardId) {
        "speed" -> SpeedCard(
            speed = data?.carSpeed ?: 0f,
            measurementSystem = measurementSystem,
            carInfo = carInfo
        )
        "gear" -> GearCard(
            currentGear = data?.currentGear ?: 0,
            rpm = data?.rpm ?: 0f,
            revWarning = data?.rpmRevWarning?.toFloat() ?: 0f,
            revLimiter = data?.rpmRevLimiter?.toFloat() ?: 0f
        )
        "fuel" -> FuelCard(
            currentFuel = data?.currentFuel ?: 0f,
            fuelCapacity = data?.fuelCapacity ?: 0f,
            fuelPerLap = null,
            lapsLeft = null,
            measurementSystem = measurementSystem
        )
        "turbo" -> TurboCard(
            boost = data?.boost ?: 0f,
            oilPressure = data?.oilPressure ?: 0f,
            measurementSystem = measurementSystem
        )
        "tires" -> TireLayoutCard(
            data = data,
            measurementSystem = measurementSystem
        )
        "perfect_tires" -> PerfectTiresOverlayCard(data = data)
        "timeline" -> InputTimelineCard(
            history = timelineHistory,
            historyVersionProvider = { timelineVersion },
            currentThrottleProvider = { data?.throttle ?: 0f },
            currentBrakeProvider = { data?.brake ?: 0f }
        )
        "inputs" -> DriverInputsCard(data = data)
        "gear_history" -> GearHistoryCard(
            history = gearHistory,
            historyVersionProvider = { gearHistoryVersion },
            currentGearProvider = { data?.currentGear?.toInt() ?: 0 }
        )
        "steering_history" -> SteeringHistoryCard(
            history = timelineHistory,
            historyVersionProvider = { timelineVersion },
            currentSteeringAngleProvider = { data?.steeringAngleDegrees ?: 0f }
        )
        "session_stats" -> SessionStatsCard(
            position = data?.currentPosition?.toInt() ?: 0,
            totalPositions = data?.totalPositions?.toInt() ?: 0,
            currentLap = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1,
            totalLaps = data?.totalLaps?.toInt() ?: 0,
            fastestLapTime = if (lap != null && lap.lapTimeMillis > 0) lap.lapTimeMillis else (data?.bestLap ?: 0),
            stintFastestTime = if (lap != null && lap.lapTimeMillis > 0) lap.lapTimeMillis else (data?.bestLap ?: 0)
        )
        "lap_fuel" -> LapFuelCard(
            currentLap = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1,
            totalLaps = data?.totalLaps?.toInt() ?: 0,
            currentFuel = data?.currentFuel ?: 0f,
            fuelCapacity = data?.fuelCapacity ?: 0f,
            measurementSystem = measurementSystem
        )
        "track_map" -> ReplayTrackMapCard(
            lapDataList = lapDataList,
            fullTrackPoints = fullTrackPoints,
            currentFrameIndex = currentFrameIndex,
            currentPosition = data?.let { Offset(it.positionX, it.positionZ) } ?: Offset.Zero
        )
        "engine_temps" -> EngineTempsCard(
            waterTemp = data?.waterTemp ?: 0f,
            oilTemp = data?.oilTemp ?: 0f,
            measurementSystem = measurementSystem
        )
        "gear_led" -> GearLedCard(
            currentGear = data?.currentGear ?: 0,
            rpm = data?.rpm ?: 0f,
            revWarning = data?.rpmRevWarning?.toFloat() ?: 0f,
            revLimiter = data?.rpmRevLimiter?.toFloat() ?: 0f
        )
        "steering_wheel" -> WheelRotationCard(
            yawRate = data?.angularVelocityY ?: 0f,
            speedKmh = data?.carSpeed ?: 0f,
            wheelRotationRadians = data?.wheelRotationRadians ?: Float.NaN
        )
        "centripetal_accel" -> CentripetalAccelerationCard(
            speedKmh = data?.carSpeed ?: 0f,
            yawRate = data?.angularVelocityY ?: 0f,
            throttle = data?.throttle ?: 0f,
            brake = data?.brake ?: 0f,
            currentLap = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1
        )
        "time_of_day" -> TimeOfDayCard(data = data)
        "suspension" -> SuspensionCard(data = data)
        "tire_slip" -> TireSlipCard(data)
        "handling_balance" -> HandlingBalanceCard(data)
        "last_corner_coach" -> LastCornerCoachCard(data, measurementSystem = measurementSystem, replayLapData = lapDataList, replayFrameIndex = currentFrameIndex)
        "trail_braking" -> TrailBrakingCard(data, measurementSystem = measurementSystem, replayLapData = lapDataList, replayFrameIndex = currentFrameIndex)
        "micro_sectors" -> MicroSectorsCard(data, replayLapData = lapDataList, replayFrameIndex = currentFrameIndex, replayLapTimeMs = lap?.lapTimeMillis ?: 0)
        else -> {
            // Empty placeholder tile for unknown card ids
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1E293B), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp))
            )
        }
    }
}

@Composable
fun ReplayTrackMapCard(
    modifier: Modifier = Modifier,
    lapDataList: List<GTData>,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    currentPosition: Offset
) {
    // Corner detection is recomputed only when the lap data changes
    val corners = remember(lapDataList) {
        detectCorners(
            lapDataList.map {
                // Only X and Z are taken as the flat map plane, along with speed, throttle and
                // brake for each sample.
                MapDataPoint(it.positionX, it.positionZ, it.carSpeed, it.throttle, it.brake)
            }
        )
    }
    val infiniteTransition = rememberInfiniteTransition()
    // The marker radius swings from 4 to 10 and back, taking 800 ms each way.
    val pulseRadiusState = infiniteTransition.animateFloat(
        initialValue = 4f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse)
    )
    val zoomLevelState = remember { mutableStateOf(1f) }

    DashboardCard(modifier, "Track Map") {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // fullTrackPoints only decides whether the map is drawn; TrackMap itself is given
            // lapDataList.
            if (fullTrackPoints.isNotEmpty()) {
                androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    replayTrackMapCardContent(fullTrackPoints, currentPosition, currentFrameIndex, lapDataList, corners, zoomLevelState, pulseRadiusState)
                }
            } else {
                Text(
                    text = "No Track Data",
                    color = Color.Gray,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp
                )
            }
        }
    }
}

private fun formatMsToTimer(ms: Int): String {
    // Zero and negative times both show a zeroed clock.
    if (ms <= 0) return "00:00.0"
    // Minutes are padded to at least two digits, so 100 minutes or more prints three digits.
    val minutes = (ms / 60000)
    val seconds = (ms % 60000) / 1000
    // Tenths are truncated, not rounded: 83456 ms formats as "01:23.4".
    val tenths = (ms % 1000) / 100
    return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}.${tenths}"
}

/**
 * One row of the card list: the label, then move and remove buttons that pass the edited order,
 * isTablet and the scope to updateAndSaveLayout.
 */
@Composable
private fun ReplayCardRow(
    cardLabel: String, 
    index: Int,
    isTablet: Boolean,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    activeCards: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    // Applies and persists the reordered card list
    updateAndSaveLayout: (Boolean, androidx.compose.runtime.snapshots.SnapshotStateList<String>, kotlinx.coroutines.CoroutineScope, List<String>) -> Unit
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take the spare width, so the buttons stay at the right edge.
        androidx.compose.material3.Text(
            text = cardLabel,
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.Top,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)
        ) {
            // Each button edits a copy made with toMutableList, so activeCards is not mutated
            // directly and the new order reaches it only through updateAndSaveLayout. The up
            // button swaps with the previous card. For example, [A, B, C] at index 1 becomes [B,
            // A, C]. The index > 0 guard keeps list[index - 1] in range, so the first row has no
            // up button.
            if (index > 0) {
                androidx.compose.material3.IconButton(
                    onClick = {
                        val list = activeCards.toMutableList()
                        val temp = list[index]
                        list[index] = list[index - 1]
                        list[index - 1] = temp
                        updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                    },
                    modifier = Modifier.size(24.dp)
                        .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.KeyboardArrowUp,
                        contentDescription = "Move Up",
                        tint = androidx.compose.ui.graphics.Color.Gray
                    )
                }
            }
            // The last row gets no down button, which keeps list[index + 1] in range. With a
            // single card, neither move button is shown.
            if (index < activeCards.size - 1) {
                androidx.compose.material3.IconButton(
                    onClick = {
                        val list = activeCards.toMutableList()
                        val temp = list[index]
                        list[index] = list[index + 1]
                        list[index + 1] = temp
                        updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                    },
                    modifier = Modifier.size(24.dp)
                        .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.KeyboardArrowDown,
                        contentDescription = "Move Down",
                        tint = androidx.compose.ui.graphics.Color.Gray
                    )
                }
            }
            // Remove is always shown. Removing the only card passes an empty list to
            // updateAndSaveLayout.
            androidx.compose.material3.IconButton(
                onClick = {
                    val list = activeCards.toMutableList()
                    list.removeAt(index)
                    updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                },
                modifier = Modifier.size(24.dp)
                    .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
            ) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.Close,
                    contentDescription = "Remove",
                    tint = androidx.compose.ui.graphics.Color.Gray
                )
            }
        }
    }
}

// Content of the layout dropdown: cards that can still be added, the active cards in
// order, and a reset to the default layout.
@Composable
private fun ColumnScope.ReplayLayoutMenuContent(
    isTablet: Boolean,
    allPossibleReplayCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    layoutIsTablet: Boolean,
    coroutineScope: CoroutineScope,
    showLayoutMenu: MutableState<Boolean>
) {
    // Disabled items act as section headers.
    DropdownMenuItem(
        text = { Text("Add Card", color = Color.Gray, fontSize = 12.sp) },
        onClick = {},
        enabled = false
    )

    // Phones hold fewer cards than tablets and desktop.
    val isMobile = isMobilePlatform()
    val maxCards = if (isMobile && !isTablet) 4 else 6
    // Active cards are left out, so the same card type cannot be added twice.
    val availableToAdd = allPossibleReplayCards.filter { !activeCards.contains(it.first) }

    // When every card is already active, this shows "No slots available" even below the cap, so
    // the message can appear with fewer than maxCards cards.
    if (availableToAdd.isNotEmpty() && activeCards.size < maxCards) {
        // Each choice appends to a copy of the active list, hands the whole list to
        // updateAndSaveLayout, then closes the menu.
        availableToAdd.forEach { (type, label) ->
            DropdownMenuItem(
                text = { ReplayCardMenuLabel(label) },
                onClick = {
                    val list = activeCards.toMutableList()
                    list.add(type)
                    updateAndSaveLayout(layoutIsTablet, activeCards, coroutineScope, list)
                    showLayoutMenu.value = false
                }
            )
        }
    } else {
        DropdownMenuItem(
            text = {
                Text(
                    "No slots available (Max $maxCards)",
                    color = Color.LightGray,
                    fontSize = 13.sp
                )
            },
            onClick = {},
            enabled = false
        )
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(
        text = { Text("Active Cards", color = Color.Gray, fontSize = 12.sp) },
        onClick = {},
        enabled = false
    )

    // An id with no entry in allPossibleReplayCards shows its raw id as the label.
    activeCards.forEachIndexed { index, cardId ->
        val cardLabel = allPossibleReplayCards.find { it.first == cardId }?.second ?: cardId
        DropdownMenuItem(
            text = { ReplayCardOrderItem(cardLabel, index, layoutIsTablet, coroutineScope, activeCards) },
            onClick = {}
        )
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(
        text = { Text("Reset to Default") },
        onClick = {
            val defaultLayout = if (isMobilePlatform()) {
                // The default is chosen by platform, not by isTablet, so a mobile tablet resets to
                // the same layout as a phone.
                SettingsManager.getDefaultReplayLayoutForPlatform()
            } else {
                SettingsManager.defaultReplayLayout
            }
            updateAndSaveLayout(layoutIsTablet, activeCards, coroutineScope, defaultLayout)
            showLayoutMenu.value = false
        }
    )
}

// A maximized card is restored first; only then does back leave the screen.
private fun handleBackPrimary(onBack: () -> Unit, maximizedCardId: MutableState<String?>) {
    if (maximizedCardId.value != null) {
        maximizedCardId.value = null
    } else {
        onBack()
    }
}

/**
 * As in handleBackPrimary, restoring a maximized card uses up this back press.
 */
private fun handleBackSecondary(onBack: () -> Unit, maximizedCardId: MutableState<String?>) {
    if (maximizedCardId.value != null) {
        maximizedCardId.value = null
    } else {
        onBack()
    }
}



// Top bar actions of the replay screen: back and navigate-home buttons followed by a divider.
@Composable
private fun ReplayTopBarActions(maximizedCardId: MutableState<String?>, onBack: () -> Unit) {
    val navigateToHome = LocalNavigateToHome.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Back goes through handleBackPrimary with the maximized card state instead of calling
        // onBack directly.
        IconButton(
            onClick = { handleBackPrimary(onBack, maximizedCardId) },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.White
            )
        }
        // The Home button is shown only when the enclosing composition provides a non-null
        // navigateToHome, so screens without a home route get just the Back button.
        if (navigateToHome != null) {
            IconButton(onClick = navigateToHome, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Home",
                    tint = Color.White,
                )
            }
        }
        // Equal 6 dp gaps on both sides keep the 1 dp divider centred between the buttons and the
        // title.
        Spacer(Modifier.width(6.dp))
        // Thin vertical divider
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.2f))
        )
        Spacer(Modifier.width(6.dp))
    }
}

/**
 * A centred two-line title: the screen title above the car name and lap time.
 */
@Composable
private fun ReplayTitleColumn(
    lap: com.garnonex.pitcrewhub.data.SavedLapEntity,
    formattedLapTime: String,
    screenTitle: String
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = screenTitle,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The lap time is already formatted by the caller, so it appears here exactly as passed.
        Text(
            text = "${lap.carName}  •  Lap Time: $formattedLapTime",
            color = Color(0xFF38BDF8),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}





// Replay control bar: the play/pause button, the playback speed choices,
// the frame slider and the elapsed/total time label.
@Composable
private fun ColumnScope.ReplayControls(
    lap: SavedLapEntity,
    totalLapTimeMs: Int,
    currentFrameIndex: MutableState<Int>,
    lapDataList: MutableState<List<GTData>>,
    isPlaying: MutableState<Boolean>,
    playbackSpeed: MutableState<Float>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lambda is remembered once but reads through the state holders, so it always sees
        // current values.
        val onPlayPause = remember { { // Restart from the first frame when at the last one, then toggle playback
            if (replayFrameIndex(currentFrameIndex) >= replayLapData(lapDataList).lastIndex) {
                setReplayFrameIndex(currentFrameIndex, 0)
            }

            setReplayIsPlaying(isPlaying, !replayIsPlaying(isPlaying))
        } }

        IconButton(
            onClick = onPlayPause,
            modifier = Modifier
                .background(Color(0xFF334155), RoundedCornerShape(8.dp))
                .size(40.dp)
                .pointerHoverIcon(PointerIcon.Hand),
        ) {
            PlayPauseIcon(isPlaying)
        }

        Row(
            modifier = Modifier
                .background(Color(0xFF334155), RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            val speeds = listOf(0.25f, 0.5f, 1.0f, 2.0f, 5.0f)
            speeds.forEach { speed ->
                val speedLabel = when (speed) {
                    0.25f -> "0.25x"
                    0.5f -> "0.5x"
                    1.0f -> "1x"
                    2.0f -> "2x"
                    5.0f -> "5x"
                    else -> "${speed}x"
                }

                // Exact float comparison: a chip is highlighted only when the stored speed equals
                // one of these literals, otherwise none is.
                val isSelected = replayPlaybackSpeed(playbackSpeed) == speed
                val color = if (isSelected) Color(0xFF38BDF8) else Color.LightGray
                val weight = if (isSelected) FontWeight.Bold else FontWeight.Normal

                // Keyed on speed so each chip keeps its own click lambda across recompositions.
                val onClick = remember(speed) { { selectSpeed(speed, playbackSpeed) }}

                androidx.compose.material3.Text(
                    text = speedLabel,
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = weight
                )
            }
        }
        // Null means no drag is in progress, so the slider shows the current frame.
        val sliderPositionIndexState = remember { mutableStateOf<Float?>(null) }
        // Shared by the change and finish handlers so the playing state is carried across one
        // drag.
        val wasPlayingBeforeDragState = remember { mutableStateOf(false) }
        val sliderPosition = sliderPositionOf(sliderPositionIndexState)

        // The range runs from frame 0 to the last index, so each slider step is one frame.
        BorderedSlider(
            sliderPosition ?: replayFrameIndex(currentFrameIndex).toFloat(),
            remember {
                { value: Float -> handleSliderChange(sliderPositionIndexState, isPlaying, wasPlayingBeforeDragState, value) }
            },
            Modifier.weight(1f),
            0f..replayLapData(lapDataList).lastIndex.toFloat(),
            remember {
                {
                    handleSliderFinished(sliderPositionIndexState,
                        lapDataList, currentFrameIndex, wasPlayingBeforeDragState, isPlaying)
                }
            },
        )

        // While dragging, the label follows the truncated slider position, clamped to the frame
        // range, rather than the current frame.
        val displayFrameIndex = sliderPosition?.toInt()
            ?.coerceIn(0, replayLapData(lapDataList).lastIndex)
            ?: replayFrameIndex(currentFrameIndex)

        // Elapsed time is the frame's share of the lap; for example, frame 50 of last index 200 on
        // an 80000 ms lap shows 20000 ms. The divisor is at least 1, so a single-frame lap does
        // not divide by zero.
        val displayElapsedMs = (displayFrameIndex.toFloat() / replayLapData(lapDataList).lastIndex.coerceAtLeast(1) * lap.lapTimeMillis).toInt()

        androidx.compose.material3.Text(
            text = "${formatMsToTimer(displayElapsedMs)} / ${formatMsToTimer(totalLapTimeMs)}",
            color = Color.LightGray,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

// Scaffold body of the replay screen: the loading and error states, the playback
// header, and the grid of replay cards or the maximized card.
@Composable
private fun TelemetryReplayContent(
    lap: SavedLapEntity,
    isLoading: MutableState<Boolean>,
    lapDataList: MutableState<List<GTData>>,
    currentFrameIndex: MutableState<Int>,
    activeCards: SnapshotStateList<String>,
    isPlaying: MutableState<Boolean>,
    playbackSpeed: MutableState<Float>,
    maximizedCardId: MutableState<String?>,
    timelineHistory: InputHistoryBuffer,
    gearHistory: GearHistoryBuffer,
    measurementSystem: State<MeasurementSystem>,
    timelineVersion: MutableState<Int>,
    gearHistoryVersion: MutableState<Int>,
    activeCarInfo: MutableState<CarInfoEntity?>,
    padding: PaddingValues
) {
    // 1. Loader Overlay or Content Display
    if (isLoading.value) {
        // Loading is checked first, so the empty-data error never flashes while frames are still
        // being read.
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color(0xFF38BDF8))
                Spacer(Modifier.height(16.dp))
                Text("Loading Telemetry Replay Data...", color = Color.LightGray, fontSize = 14.sp)
            }
        }
    } else if (lapDataList.value.isEmpty()) {
        // Once loading has finished, an empty frame list is shown as a load failure.
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text("Error: Failed to load telemetry file or file is empty.", color = Color.Red, fontSize = 16.sp)
        }
    } else {
        // The list is non-empty in this branch, but currentFrameIndex must still stay within
        // 0..lastIndex or this lookup throws.
        val activeData = lapDataList.value[currentFrameIndex.value]
        // Elapsed time is the frame's fraction of the lap times the lap time. With 101 frames
        // (lastIndex 100), frame 50 of a 90000 ms lap gives 0.5 * 90000 = 45000 ms. lastIndex is
        // raised to at least 1 so a single-frame lap gives 0 ms instead of dividing by zero.
        val currentElapsedMs = ((currentFrameIndex.value.toFloat() / lapDataList.value.lastIndex.coerceAtLeast(1)) * lap.lapTimeMillis).toInt()
        val totalLapTimeMs = lap.lapTimeMillis

        // Track points are rebuilt only when the frame list instance changes, not on every frame
        // step. Each point uses positionX and positionZ.
        val fullTrackPoints = remember(lapDataList.value) { lapDataList.value.map { Offset(it.positionX, it.positionZ) } }

        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Shared playback header and controls
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
            ) {
                ReplayControls(lap, totalLapTimeMs, currentFrameIndex, lapDataList, isPlaying, playbackSpeed)
            }

            // 2. Customizable Grid Slots
            val isMobile = isMobilePlatform()
            val isPhone = isMobile && !isTabletDevice()
            val maxCards = if (isPhone) 4 else 6
            val cardsPerRow = if (isPhone) 2 else 3

            // Only the first maxCards entries are shown (4 on phones, 6 elsewhere). Later entries
            // stay in activeCards but are not drawn.
            val displayList = activeCards.take(maxCards)
            // This check runs before the maximized check. When no cards are selected, the hint is
            // shown even if maximizedCardId is still set.
            if (displayList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("No cards selected", color = Color.LightGray, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Tap the dashboard icon in the top bar to add replay widgets.",
                            color = Color.Gray,
                            fontSize = 13.sp
                        )
                    }
                }
            } else if (maximizedCardId.value != null) {
                // Maximized overlaid card view
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        modifier = Modifier
                            .clickable(
                                onClick = remember { { maximizedCardId.value = null } }
                            )
                            .pointerHoverIcon(PointerIcon.Hand)
                            .background(Color(0xFF1E293B), RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0x35FFFFFF), RoundedCornerShape(6.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\u2190 Back to Replay Grid", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f).pointerInput(maximizedCardId.value) {
                            detectTapGestures(onDoubleTap = { maximizedCardId.value = null })
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The branch is entered only when maximizedCardId was non-null at the
                        // check above.
                        RenderReplayCardSlot(
                            maximizedCardId.value!!, activeData, measurementSystem.value, timelineHistory,
                            timelineVersion.value, gearHistory, gearHistoryVersion.value, currentElapsedMs,
                            lapDataList.value, fullTrackPoints, currentFrameIndex.value, activeCarInfo.value, lap
                        )
                    }
                }
            } else {
                // Dynamic Grid Filling
                val totalSlots = displayList.size
                // With at most maxCards = 2 * cardsPerRow cards there are never more than two
                // rows. On desktop, 5 cards give row1Count 3 and row2Count 2.
                val row1Count = minOf(cardsPerRow, totalSlots)
                val row2Count = if (totalSlots > cardsPerRow) totalSlots - cardsPerRow else 0

                if (row1Count > 0) {
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (i in 0 until row1Count) {
                            val cardId = displayList[i]
                            Box(
                                modifier = Modifier.weight(1f).fillMaxHeight().pointerInput(cardId) {
                                    detectTapGestures(onDoubleTap = { maximizedCardId.value = cardId })
                                },
                                contentAlignment = Alignment.TopStart
                            ) {
                                RenderReplayCardSlot(
                                    cardId, activeData, measurementSystem.value, timelineHistory,
                                    timelineVersion.value, gearHistory, gearHistoryVersion.value, currentElapsedMs,
                                    lapDataList.value, fullTrackPoints, currentFrameIndex.value, activeCarInfo.value, lap
                                )
                            }
                        }
                        // Weighted spacers take the place of missing cards, so a short row keeps
                        // the same card width as a full row. For example, 2 cards plus 1 spacer
                        // each take a third.
                        val fillSpace = cardsPerRow - row1Count
                        for (i in 0 until fillSpace) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }

                if (row2Count > 0) {
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (i in 0 until row2Count) {
                            // Second-row cards start at index cardsPerRow in displayList.
                            val cardId = displayList[cardsPerRow + i]
                            Box(
                                modifier = Modifier.weight(1f).fillMaxHeight().pointerInput(cardId) {
                                    detectTapGestures(onDoubleTap = { maximizedCardId.value = cardId })
                                },
                                contentAlignment = Alignment.TopStart
                            ) {
                                RenderReplayCardSlot(
                                    cardId, activeData, measurementSystem.value, timelineHistory,
                                    timelineVersion.value, gearHistory, gearHistoryVersion.value, currentElapsedMs,
                                    lapDataList.value, fullTrackPoints, currentFrameIndex.value, activeCarInfo.value, lap
                                )
                            }
                        }
                        // Same padding as the first row, so cards in both rows line up column by
                        // column.
                        val fillSpace = cardsPerRow - row2Count
                        for (i in 0 until fillSpace) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// Draws the replay track map: background grid, track outline, the driven line up to
// the current frame, corner apex speeds and the car marker.
private fun DrawScope.replayTrackMapCardDraw(
    rangeX: Float,
    rangeZ: Float,
    currentPosition: Offset,
    minX: Float,
    minZ: Float,
    trackPath: Path,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    lapDataList: List<GTData>,
    corners: List<CornerApex>,
    textMeasurer: TextMeasurer,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>
) {
    val width = size.width
    val height = size.height
    val cX = width / 2f
    val cZ = height / 2f

    var scale: Float
    var offsetX: Float
    var offsetY: Float

    val padding = 0.85f
    // A zero range would divide by zero, so scale 1 is used instead.
    val scaleX = if (rangeX > 0f) (width * padding) / rangeX else 1f
    val scaleZ = if (rangeZ > 0f) (height * padding) / rangeZ else 1f
    // Using the smaller axis scale keeps the aspect ratio, so the track fits 85% of both sides.
    val baseScale = minOf(scaleX, scaleZ)

    val zoomMult = zoomLevel.value
    scale = baseScale * zoomMult

    // When zoomed in, keep the car centred; otherwise fit the whole track
    if (zoomMult > 1f && currentPosition != Offset.Zero) {
        // This maps the car's world position to the canvas centre, so the map scrolls under the
        // car.
        offsetX = cX - currentPosition.x * scale
        offsetY = cZ - currentPosition.y * scale
    } else {
        // Fit mode centres the bounding box. With width 1000, rangeX 500 and scale 1.7, the margin
        // is (1000-850)/2 = 75px, then minX is shifted to that margin.
        offsetX = (width - rangeX * scale) / 2f - minX * scale
        offsetY = (height - rangeZ * scale) / 2f - minZ * scale
    }

    val gridSpacingPx = 40.dp.toPx()
    var xGrid = 0f
    while (xGrid < width) {
        drawLine(Color.White.copy(alpha = 0.05f), Offset(xGrid, 0f), Offset(xGrid, height), strokeWidth = 1f)
        xGrid += gridSpacingPx
    }
    var yGrid = 0f
    while (yGrid < height) {
        drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, yGrid), Offset(width, yGrid), strokeWidth = 1f)
        yGrid += gridSpacingPx
    }

    // The path is reused across frames, so old geometry must be cleared first.
    trackPath.reset()
    var first = true
    for (pt in fullTrackPoints) {
        val sx = pt.x * scale + offsetX
        val sy = pt.y * scale + offsetY
        if (first) {
            trackPath.moveTo(sx, sy)
            first = false
        } else {
            trackPath.lineTo(sx, sy)
        }
    }
    drawPath(
        path = trackPath,
        color = Color.LightGray.copy(alpha = 0.25f),
        style = Stroke(width = (6.0f * zoomLevel.value).coerceAtMost(16f).dp.toPx())
    )

    if (currentFrameIndex > 0 && lapDataList.isNotEmpty()) {
        // The frame index may run past the lap data, so it is clamped to the last sample.
        val cappedIndex = minOf(currentFrameIndex, lapDataList.lastIndex)
        val projectedPerfPoints = (0..cappedIndex step 2).map { i ->
            val d = lapDataList[i]
            ProjectedTrackPoint(
                screenX = d.positionX * scale + offsetX,
                screenY = d.positionZ * scale + offsetY,
                state = getDrivingState(d.throttle, d.brake)
            )
        }.toMutableList()
        
        // Sampling every second frame skips the last one when cappedIndex is odd, so it is
        // appended here to keep the driven line ending at the current frame, e.g. index 7 gives
        // 0,2,4,6 then 7.
        if (cappedIndex % 2 != 0 && cappedIndex in lapDataList.indices) {
            val d = lapDataList[cappedIndex]
            projectedPerfPoints.add(
                ProjectedTrackPoint(
                    screenX = d.positionX * scale + offsetX,
                    screenY = d.positionZ * scale + offsetY,
                    state = getDrivingState(d.throttle, d.brake)
                )
            )
        }
        
        val datalogLineWidth = (1.1f * zoomLevel.value).dp.toPx().coerceIn(1.dp.toPx(), 3.5f.dp.toPx())
        drawDynamicTrackLine(projectedPerfPoints, datalogLineWidth, Color.Green, Color(0xFFEF4444), Color(0xFFE2E8F0), zoomLevel.value)
    }

    corners.forEach { c ->
        val sx = c.x * scale + offsetX
        val sy = c.z * scale + offsetY
        drawCircle(Color.White, radius = 2.dp.toPx(), center = Offset(sx, sy))
        val speedTxt = c.speedKmh.toInt().toString()
        drawText(
            textMeasurer = textMeasurer,
            text = speedTxt,
            topLeft = Offset(sx + 4.dp.toPx(), sy - 8.dp.toPx()),
            style = TextStyle(color = Color(0xFFFBBF24), fontSize = (9f * zoomLevel.value.coerceAtMost(1.5f)).sp, fontWeight = FontWeight.Bold)
        )
    }

    // Offset.Zero is taken to mean no position, and the marker is not drawn.
    if (currentPosition != Offset.Zero) {
        val dotX = currentPosition.x * scale + offsetX
        val dotY = currentPosition.y * scale + offsetY
        drawCircle(Color(0xFFF97316).copy(alpha = 0.3f), radius = pulseRadius.value.dp.toPx(), center = Offset(dotX, dotY))
        drawCircle(Color(0xFFF97316), radius = (4f * zoomLevel.value).coerceAtMost(10f).dp.toPx(), center = Offset(dotX, dotY))
    }
}

// Content of the track map card's box: the track canvas, the zoom buttons, and the size legend.

@Composable
private fun BoxWithConstraintsScope.replayTrackMapCardContent(
    fullTrackPoints: List<Offset>,
    currentPosition: Offset,
    currentFrameIndex: Int,
    lapDataList: List<GTData>,
    corners: List<CornerApex>,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>
) {
    // The bounds loop needs at least one point. With an empty list the ranges would come out as
    // negative infinity, so the placeholder text is shown instead.
    if (fullTrackPoints.isEmpty()) {
        Text("No track data...", color = Color.Gray, fontSize = 14.sp)
    } else {
        // Bounding box of the track; the point's y holds the world Z coordinate
        var minX = Float.MAX_VALUE
        // The lower start is -Float.MAX_VALUE, not Float.MIN_VALUE, because Float.MIN_VALUE is the
        // smallest positive float and would be wrong for tracks with negative coordinates.
        var maxX = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE
        for (p in fullTrackPoints) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minZ) minZ = p.y
            if (p.y > maxZ) maxZ = p.y
        }
        // A single point, or points in a straight line along one axis, gives a range of 0. For
        // example, x from 10 to 250 gives rangeX 240.
        val rangeX = maxX - minX
        val rangeZ = maxZ - minZ

        // These paths are kept across recompositions, so the canvas reuses the same Path objects
        // rather than allocating new ones each frame.
        val trackPath = remember { Path() }
        val lapPath = remember { Path() }
        val textMeasurer = rememberTextMeasurer()

        Canvas(modifier = Modifier.fillMaxSize()) {
            replayTrackMapCardDraw(
                rangeX = rangeX,
                rangeZ = rangeZ,
                currentPosition = currentPosition,
                minX = minX,
                minZ = minZ,
                trackPath = trackPath,
                fullTrackPoints = fullTrackPoints,
                currentFrameIndex = currentFrameIndex,
                lapDataList = lapDataList,
                corners = corners,
                textMeasurer = textMeasurer,
                zoomLevel = zoomLevel,
                pulseRadius = pulseRadius
            )
        }

        // --- Zoom Controls ---
        val onZoomIn: () -> Unit = remember {
            {
                var z by zoomLevel
                // Zoom moves in 0.5 steps and stays between 1.0 and 15.0. For example, 14.8
                // becomes 15.0 on zoom in, and 1.2 becomes 1.0 on zoom out.
                z = (z + 0.5f).coerceAtMost(15.0f)
            }
        }
        val onZoomOut: () -> Unit = remember {
            {
                var z by zoomLevel
                z = (z - 0.5f).coerceAtLeast(1.0f)
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .background(Color(0x88000000), RoundedCornerShape(8.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            IconButton(
                onClick = onZoomIn,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Zoom In",
                    tint = Color.White
                )
            }
            IconButton(
                onClick = onZoomOut,
            ) {
                Icon(
                    imageVector = Icons.Default.Remove,
                    contentDescription = "Zoom Out",
                    tint = Color.White
                )
            }
        }

        // --- M3-Style Legend (Row) ---
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TrackMapLegend()
            Text(
                text = "${rangeX.toInt()}m x ${rangeZ.toInt()}m",
                color = Color.LightGray.copy(alpha = 0.5f),
                fontSize = 9.sp
            )
        }
    }
}

private val ReplaySlots = ComposableSingletons.TelemetryReplayScreenKt

// The replay's top bar: back and home, the lap's title, the linked video and the card layout menu
// with its saved layouts.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun replayAppBar(
    lap: SavedLapEntity,
    allPossibleReplayCards: List<Pair<String, String>>,
    maximizedCardId: MutableState<String?>,
    showLayoutMenu: MutableState<Boolean>,
    activeCards: SnapshotStateList<String>,
    isTablet: Boolean,
    coroutineScope: CoroutineScope,
    onBack: () -> Unit,
    showLinkVideoDialog: MutableState<Boolean>,
    showSaveReplayPresetDialog: MutableState<Boolean>
) {
    val savedReplayLayouts = SettingsManager.savedReplayLayoutsFlow.collectAsState(emptyList())
    TopAppBar(
        navigationIcon = { ReplayTopBarActions(maximizedCardId, onBack) },
        title = { ReplayTitleColumn(lap, formatLapTime(lap.lapTimeMillis), "Telemetry Replay") },
        actions = {
            if (!isMobilePlatform()) {
                IconButton(onClick = { showLinkVideoDialog.value = true }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand), content = ReplaySlots.linkRaceVideoIcon)
            }
            if (maximizedCardId.value == null) {
                Box {
                    IconButton(onClick = { showLayoutMenu.value = true }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand), content = ReplaySlots.configureCardsIcon)
                    DropdownMenu(
                        expanded = showLayoutMenu.value,
                        onDismissRequest = { showLayoutMenu.value = false },
                        modifier = Modifier.background(Color(0xFF1E293B)).width(300.dp)
                    ) {
                        ReplayLayoutMenuContent(isTablet, allPossibleReplayCards, activeCards, isTablet, coroutineScope, showLayoutMenu)
                        HorizontalDivider(color = Color.DarkGray)
                        DropdownMenuItem(text = { Text("Saved Layouts", color = Color.Gray, fontSize = 12.sp) }, onClick = {}, enabled = false)
                        savedReplayLayouts.value.forEach { preset ->
                            DropdownMenuItem(
                                text = { Text(preset.name, color = Color.White, fontSize = 13.sp) },
                                trailingIcon = {
                                    IconButton(onClick = { coroutineScope.launch { deleteReplayPreset(preset) } }) {
                                        Icon(Icons.Default.Close, contentDescription = "Delete preset", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp))
                                    }
                                },
                                onClick = {
                                    coroutineScope.launch { SettingsManager.restoreReplayPreset(preset) }
                                    showLayoutMenu.value = false
                                }
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Save current layout…", color = Color(0xFF38BDF8), fontSize = 13.sp) },
                            onClick = { showSaveReplayPresetDialog.value = true; showLayoutMenu.value = false }
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1E293B), titleContentColor = Color.White)
    )
    if (showSaveReplayPresetDialog.value) {
        var name by remember { mutableStateOf("") }
        val selectedToOverwrite = remember { mutableStateOf<String?>(null) }
        val isMaxReached = savedReplayLayouts.value.size >= 5
        AlertDialog(
            onDismissRequest = { showSaveReplayPresetDialog.value = false },
            title = { Text("Save Layout", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it.take(24) }, singleLine = true, label = { Text("Layout Name (e.g., Trail Braking, Corners)") }, supportingText = { Text("Max 24 characters") })
                    if (isMaxReached) savedReplayLayouts.value.forEach { preset: SavedReplayLayout ->
                        Text(
                            (if (selectedToOverwrite.value == preset.id) "● " else "○ ") + preset.name,
                            color = Color.White, fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().clickable { selectedToOverwrite.value = preset.id }.padding(4.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        saveReplayPreset(isMaxReached, name.trim(), activeCards, selectedToOverwrite, savedReplayLayouts, showSaveReplayPresetDialog)
                    }
                }, enabled = name.isNotBlank()) { Text("OK", color = Color(0xFF38BDF8)) }
            },
            dismissButton = { TextButton(onClick = { showSaveReplayPresetDialog.value = false }) { Text("Cancel", color = Color.Gray) } },
            containerColor = Color(0xFF1E293B)
        )
    }
}

// The replay's body: the lap's linked video in step with the replay above the cards, with the
// lap-start offset set from the video and the link changed from here.
@Composable
private fun replayBody(
    lap: SavedLapEntity,
    replayLaps: MutableState<List<SavedLapEntity>>,
    showLinkVideoDialog: MutableState<Boolean>,
    isOverlayActive: Boolean,
    isLoading: MutableState<Boolean>,
    lapData: MutableState<List<GTData>>,
    currentFrameIndex: MutableState<Int>,
    activeCards: SnapshotStateList<String>,
    isPlaying: MutableState<Boolean>,
    playbackSpeed: MutableState<Float>,
    maximizedCardId: MutableState<String?>,
    timelineHistory: InputHistoryBuffer,
    gearHistory: GearHistoryBuffer,
    measurementSystem: State<MeasurementSystem>,
    timelineVersion: MutableState<Int>,
    gearHistoryVersion: MutableState<Int>,
    carInfo: MutableState<CarInfoEntity?>,
    paddingValues: PaddingValues
) {
    val coroutineScope = rememberCoroutineScope()
    val videoSyncOffsetMs = remember(lap.id, lap.youtubeUrl) { mutableStateOf(lap.videoSyncOffsetMs) }
    val saveOffset: (String) -> Unit = { url ->
        replayLaps.value = listOf(lap.copy(videoSyncOffsetMs = videoSyncOffsetMs.value))
        coroutineScope.launch { saveVideoSyncOffset(lap, url, videoSyncOffsetMs) }
    }
    val url = lap.youtubeUrl
    Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        if (url != null && !isMobilePlatform() && !isLoading.value && lapData.value.isNotEmpty()) {
            val elapsedMs = replayElapsedMs(currentFrameIndex.value, lapData.value.lastIndex, lap.lapTimeMillis)
            ReplayVideoPlayer(
                videoSource = url,
                isPlaying = isPlaying.value,
                playbackSpeed = playbackSpeed.value,
                currentVideoTimeSeconds = videoTimeSecondsForReplay(elapsedMs, videoSyncOffsetMs.value),
                onVideoTimeChanged = { seconds ->
                    // While the replay is paused the video's own seek and frame steps move the replay.
                    if (!isPlaying.value) {
                        currentFrameIndex.value = replayFrameForVideoTime(seconds, videoSyncOffsetMs.value, lapData.value.lastIndex, lap.lapTimeMillis)
                    }
                },
                onPlayPauseChanged = { isPlaying.value = it },
                onSetAsLapStart = { videoMs ->
                    // The lap starts at this video moment, so the replay shows its first frame there.
                    videoSyncOffsetMs.value = videoMs
                    currentFrameIndex.value = 0
                    saveOffset(url)
                },
                isOverlayActive = isOverlayActive,
                modifier = Modifier.widthIn(max = 640.dp).align(Alignment.CenterHorizontally).padding(horizontal = 12.dp, vertical = 6.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Video offset: ${videoSyncOffsetMs.value} ms", color = Color.LightGray, fontSize = 11.sp)
                IconButton(onClick = {
                    videoSyncOffsetMs.value = 0L
                    saveOffset(url)
                }, modifier = Modifier.size(24.dp), content = ReplaySlots.resetOffsetIcon)
                TextButton(onClick = { showLinkVideoDialog.value = true }, content = ReplaySlots.changeVideoButtonText)
            }
        }
        TelemetryReplayContent(
            lap, isLoading, lapData, currentFrameIndex, activeCards, isPlaying, playbackSpeed, maximizedCardId,
            timelineHistory, gearHistory, measurementSystem, timelineVersion, gearHistoryVersion, carInfo, PaddingValues(0.dp)
        )
    }
}

/** The replay's lap time at a frame: its share of the lap, as the controls show it. */
internal fun replayElapsedMs(frameIndex: Int, lastIndex: Int, lapTimeMillis: Int): Int =
    (frameIndex.toFloat() / lastIndex.coerceAtLeast(1) * lapTimeMillis).toInt()

/** The linked video's time at a lap time: the lap starts at the offset into the video. */
internal fun videoTimeSecondsForReplay(elapsedMs: Int, videoSyncOffsetMs: Long): Float =
    (elapsedMs + videoSyncOffsetMs).coerceAtLeast(0L) / 1000f

/** The replay frame shown at a video time, the inverse of [videoTimeSecondsForReplay]. */
internal fun replayFrameForVideoTime(seconds: Float, videoSyncOffsetMs: Long, lastIndex: Int, lapTimeMillis: Int): Int {
    if (lapTimeMillis <= 0 || lastIndex <= 0) return 0
    val lapMs = seconds * 1000f - videoSyncOffsetMs
    return (lapMs / lapTimeMillis * lastIndex).toInt().coerceIn(0, lastIndex)
}

@Composable
private fun ReplayCardMenuLabel(label: String) {
    Text(label, color = Color.White, fontSize = 13.sp)
}

@Composable
private fun ReplayCardOrderItem(
    cardLabel: String,
    index: Int,
    isTablet: Boolean,
    coroutineScope: CoroutineScope,
    activeCards: SnapshotStateList<String>
) {
    ReplayCardRow(cardLabel, index, isTablet, coroutineScope, activeCards, ::updateAndSaveLayout)
}

/** Shows the new card order at once (up to the screen's card limit) and saves it as the replay layout. */
private fun updateAndSaveLayout(isTablet: Boolean, activeCards: SnapshotStateList<String>, coroutineScope: CoroutineScope, newLayout: List<String>) {
    val maxCards = if (isMobilePlatform() && !isTablet) 4 else 6
    val layout = newLayout.take(maxCards)
    activeCards.clear()
    activeCards.addAll(layout)
    coroutineScope.launch { SettingsManager.saveReplayLayout(layout) }
}

// State reads and writes of the playback controls.
private fun replayFrameIndex(currentFrameIndex: MutableState<Int>): Int = currentFrameIndex.value
private fun setReplayFrameIndex(currentFrameIndex: MutableState<Int>, value: Int) { currentFrameIndex.value = value }
private fun replayLapData(lapDataList: MutableState<List<GTData>>): List<GTData> = lapDataList.value
private fun replayIsPlaying(isPlaying: MutableState<Boolean>): Boolean = isPlaying.value
private fun setReplayIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) { isPlaying.value = value }
private fun replayPlaybackSpeed(playbackSpeed: MutableState<Float>): Float = playbackSpeed.value
private fun selectSpeed(speed: Float, playbackSpeed: MutableState<Float>) { playbackSpeed.value = speed }
private fun sliderPositionOf(sliderPositionIndex: MutableState<Float?>): Float? = sliderPositionIndex.value

// A drag pauses playback and shows the dragged position; releasing commits it as the frame and
// resumes if the replay was playing.
private fun handleSliderChange(
    sliderPositionIndex: MutableState<Float?>,
    isPlaying: MutableState<Boolean>,
    wasPlayingBeforeDrag: MutableState<Boolean>,
    value: Float
) {
    if (sliderPositionIndex.value == null) {
        wasPlayingBeforeDrag.value = isPlaying.value
        isPlaying.value = false
    }
    sliderPositionIndex.value = value
}

private fun handleSliderFinished(
    sliderPositionIndex: MutableState<Float?>,
    lapDataList: MutableState<List<GTData>>,
    currentFrameIndex: MutableState<Int>,
    wasPlayingBeforeDrag: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>
) {
    onSliderDragFinished(sliderPositionIndex, lapDataList, currentFrameIndex, wasPlayingBeforeDrag, isPlaying)
}

@Composable
private fun PlayPauseIcon(isPlaying: MutableState<Boolean>) {
    val icon =
        if (getIsPlaying(isPlaying)) Icons.Default.Pause else Icons.Default.PlayArrow
    val contentDescription = if (getIsPlaying(isPlaying)) "Pause" else "Play"
    Icon(imageVector = icon, contentDescription = contentDescription, tint = Color.White)
}


// Commits the dragged slider position as the current frame and resumes playback
// if the replay was playing before the drag started.
private fun onSliderDragFinished(
    sliderPositionIndex: MutableState<Float?>,
    lapDataList: MutableState<List<GTData>>,
    currentFrameIndex: MutableState<Int>,
    wasPlayingBeforeDrag: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>
) {
    getSliderPositionIndex(sliderPositionIndex)?.let {
        // The slider value is truncated toward zero, so 12.9 becomes frame 12.
        setCurrentFrameIndex(currentFrameIndex, it.toInt().coerceIn(0,
            getLapDataList(lapDataList).lastIndex)
        )
        // Clearing the position makes the commit happen once per drag.
        setSliderPositionIndex(sliderPositionIndex, null)
        if (getWasPlayingBeforeDrag(wasPlayingBeforeDrag)) setIsPlaying(isPlaying,true)
    }
}

private fun getSliderPositionIndex(sliderPositionIndex: MutableState<Float?>): Float? =
    sliderPositionIndex.value

private fun setSliderPositionIndex(sliderPositionIndex: MutableState<Float?>, f: Float?) {
    sliderPositionIndex.value = f
}

private fun getWasPlayingBeforeDrag(wasPlayingBeforeDrag: MutableState<Boolean>): Boolean =
    wasPlayingBeforeDrag.value

private fun setWasPlayingBeforeDrag(wasPlayingBeforeDrag: MutableState<Boolean>, z: Boolean) {
    wasPlayingBeforeDrag.value = z
}

private fun getIsPlaying(isPlaying: MutableState<Boolean>): Boolean = isPlaying.value
private fun setIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) { isPlaying.value = value }
private fun getLapDataList(lapDataList: MutableState<List<GTData>>): List<GTData> = lapDataList.value
private fun setCurrentFrameIndex(currentFrameIndex: MutableState<Int>, value: Int) { currentFrameIndex.value = value }
