package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import com.garnonex.pitcrewhub.SavedReplayLayout
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.sqrt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.DropdownMenu
import androidx.compose.foundation.layout.Column
import com.garnonex.pitcrewhub.data.displayPatchVersion
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Home
import com.garnonex.pitcrewhub.LocalNavigateToHome
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.pointerInput
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.telemetry.view.BorderedSlider
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar

@Composable
fun TelemetryComparisonScreen(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    onBack: () -> Unit
) {
    // --- State Storage ---
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val lap1DataListState = remember { mutableStateOf<List<GTData>>(emptyList()) }
    val lap1DataList by lap1DataListState
    val lap2DataListState = remember { mutableStateOf<List<GTData>>(emptyList()) }
    val lap2DataList by lap2DataListState
    val progressState = remember { mutableStateOf(0f) }
    var progress by progressState
    val syncModeState = remember { mutableStateOf(CompareSyncMode.TIME) }
    val syncMode by syncModeState
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val playbackSpeedState = remember { mutableStateOf(1.0f) }
    val playbackSpeed by playbackSpeedState

    // METRIC is shown until the settings flow emits.
    val measurementSystemState = SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC)
    val measurementSystem by measurementSystemState
    val isMetric = measurementSystem == MeasurementSystem.METRIC

    // Mobile starts with fewer cards than desktop.
    val activeCards = remember {
        if (isMobilePlatform()) {
            mutableStateListOf(
                "track_map",
                "pedal_history"
            )
        } else {
            mutableStateListOf(
                "track_map",
                "pedal_history",
                "speed_history",
                "inputs",
                "gear_history"
            )
        }
    }

    val allPossibleComparisonCards = remember {
        listOf(
            "track_map" to "Track Map",
            "delta" to "Lap Delta",
            "inputs" to "Pedal Inputs (Live)",
            "pedal_history" to "Pedal History",
            "speed" to "Speed (Live)",
            "distance" to "Distance (Live)",
            "speed_history" to "Speed History",
            "gear" to "Gear (Live)",
            "gear_history" to "Gear History",
            "gear_led" to "Gear & Shift (LED)",
            "rpm" to "RPM Gauge",
            "engine_temps" to "Engine Temps",
            "turbo" to "Turbo Boost",
            "fuel" to "Fuel Gauge",
            "lap_fuel" to "Lap & Fuel",
            "tires" to "Tire Wear/Temps",
            "steering_wheel" to "Steering Rotation",
            "centripetal_accel" to "Centripetal Accel",
            "session_stats" to "Session Info"
        )
    }
    val showLayoutMenu = remember { mutableStateOf(false) }
    val maximizedCardId = remember { mutableStateOf<String?>(null) }

    // The cards follow the saved compare layout (compare_layout_v2, or a restored saved layout),
    // and every change to them is saved back.
    LaunchedEffect(Unit) {
        SettingsManager.compareLayoutFlow.collect { saved ->
            val valid = saved.filter { id -> allPossibleComparisonCards.any { it.first == id } }
            if (valid.isNotEmpty() && valid != activeCards.toList()) {
                activeCards.clear()
                activeCards.addAll(valid)
            }
        }
    }
    LaunchedEffect(Unit) {
        snapshotFlow { activeCards.toList() }.drop(1).collect { SettingsManager.saveCompareLayout(it) }
    }
    val savedCompareLayouts = SettingsManager.savedCompareLayoutsFlow.collectAsState(emptyList())
    val showSaveComparePresetDialog = remember { mutableStateOf(false) }
    if (showSaveComparePresetDialog.value) {
        SaveComparePresetDialog(activeCards, savedCompareLayouts, showSaveComparePresetDialog)
    }

    // --- Shared Scrubber State ---
    val maxDurationMs = maxOf(lap1.lapTimeMillis, lap2.lapTimeMillis)
    val zoomPctState = remember { mutableStateOf(1.0f) }
    val zoomPct by zoomPctState

    // Zoom at 99% or more is treated as the full lap, with no window.
    val zoomWindowMs = if (zoomPct >= 0.99f) null else (zoomPct * maxDurationMs).toInt()

    // --- BACKGROUND DATA LOADING ---
    LaunchedEffect(lap1, lap2) {
        isLoading = true
        withContext(Dispatchers.Default) {
            // Parsing runs off the main thread. isLoading is only cleared after both lists have
            // been stored.
            loadLapTelemetry(lap1, lap2, lap1DataListState, lap2DataListState)
        }
        isLoading = false
    }

    // --- REAL-TIME PLAYBACK TIMER ---
    LaunchedEffect(isPlaying, playbackSpeed, lap1DataList, lap2DataList) {
        if (isPlaying && lap1DataList.isNotEmpty() && lap2DataList.isNotEmpty()) {
            var lastTime = getCurrentTimeMillis()
            // Playback resumes from the current progress rather than from zero. Changing speed
            // relaunches this effect, and recomputing here avoids a jump.
            var elapsedSimTime = progress * maxDurationMs

            while (isPlaying && progress < 1f) {
                delay(16L) // ~60FPS
                val now = getCurrentTimeMillis()
                // Progress advances by measured wall-clock time times speed, so frame jitter does
                // not change the playback rate. Negative clock steps are clamped to zero.
                val frameDelta = (now - lastTime).coerceAtLeast(0L)
                lastTime = now

                elapsedSimTime += frameDelta * playbackSpeed
                progress = (elapsedSimTime / maxDurationMs).coerceIn(0f, 1f)

                if (progress >= 1f) {
                    // Clearing isPlaying ends the loop and also relaunches this effect, which then
                    // does nothing while paused.
                    isPlaying = false // Pause when it reaches the end
                }
            }
        }
    }

    // --- DISTANCE INDICES CALCULATION ---
    val lap1Distances = remember(lap1DataList) {
        // Cumulative 3D path length per sample. Writing dists[0] needs a non-empty list, which is
        // why the empty case returns early.
        if (lap1DataList.isEmpty()) floatArrayOf() else {
            val dists = FloatArray(lap1DataList.size)
            var accum = 0f
            dists[0] = 0f
            for (i in 1 until lap1DataList.size) {
                val prev = lap1DataList[i - 1]
                val curr = lap1DataList[i]
                val dx = curr.positionX - prev.positionX
                val dy = curr.positionY - prev.positionY
                val dz = curr.positionZ - prev.positionZ
                accum += sqrt(dx * dx + dy * dy + dz * dz)
                dists[i] = accum
            }
            dists
        }
    }

    val lap2Distances = remember(lap2DataList) {
        if (lap2DataList.isEmpty()) floatArrayOf() else {
            val dists = FloatArray(lap2DataList.size)
            var accum = 0f
            dists[0] = 0f
            for (i in 1 until lap2DataList.size) {
                val prev = lap2DataList[i - 1]
                val curr = lap2DataList[i]
                val dx = curr.positionX - prev.positionX
                val dy = curr.positionY - prev.positionY
                val dz = curr.positionZ - prev.positionZ
                accum += sqrt(dx * dx + dy * dy + dz * dz)
                dists[i] = accum
            }
            dists
        }
    }

    // An empty lap contributes zero distance, so maxTrackDistance stays 0 when both are empty.
    val totalTrackDist1 = lap1Distances.lastOrNull() ?: 0f
    val totalTrackDist2 = lap2Distances.lastOrNull() ?: 0f
    val maxTrackDistance = maxOf(totalTrackDist1, totalTrackDist2)

    val elapsedSimTimeMs = (progress * maxDurationMs).toInt()

    val (idx1, idx2) = remember(syncMode, progress, elapsedSimTimeMs, lap1DataList, lap2DataList, lap1Distances, lap2Distances, maxTrackDistance) {
        if (lap1DataList.isEmpty() || lap2DataList.isEmpty()) {
            Pair(0, 0)
        } else {
            if (syncMode == CompareSyncMode.TIME) {
                // TIME SYNCED: Calculate exact elapsed target time for each telemetry stream
                val t1 = if (lap1.lapTimeMillis <= 0) {
                    0
                } else {
                    // Each lap is scaled by its own lap time, so the shorter lap stops at its last
                    // sample once elapsed time passes its length. With 45000 ms elapsed, a 90000
                    // ms lap and lastIndex 500, the index is 250.
                    val realProg1 = (elapsedSimTimeMs.toFloat() / lap1.lapTimeMillis).coerceIn(0f, 1f)
                    (realProg1 * lap1DataList.lastIndex).toInt()
                }
                val t2 = if (lap2.lapTimeMillis <= 0) {
                    0
                } else {
                    val realProg2 = (elapsedSimTimeMs.toFloat() / lap2.lapTimeMillis).coerceIn(0f, 1f)
                    (realProg2 * lap2DataList.lastIndex).toInt()
                }
                Pair(t1, t2)
            } else {
                // TRACK SYNCED: Calculate match based on spatial track coordinate distances
                if (maxTrackDistance > 0f && lap1Distances.isNotEmpty() && lap2Distances.isNotEmpty()) {
                    // Target distance is scaled by the longer lap, and each lap is clipped to its
                    // own total, so the shorter one holds at its end.
                    val targetDist = progress * maxTrackDistance

                    val distClip1 = minOf(targetDist, totalTrackDist1)
                    val t1 = findClosestDistanceIndex(lap1Distances, distClip1)

                    // Lap 2 is refined toward lap 1's X/Z position, so both markers land on the
                    // same spot even where the driving lines and accumulated distances differ.
                    val refPt = lap1DataList[t1]
                    val distClip2 = minOf(targetDist, totalTrackDist2)
                    val t2 = findBestTrackPositionIndex(lap2Distances, lap2DataList, distClip2, refPt.positionX, refPt.positionZ)
                    Pair(t1, t2)
                } else {
                    // This fallback is reached when no sample moved, so every distance is zero.
                    // Progress then maps linearly onto sample indices.
                    val t1 = (progress * lap1DataList.lastIndex).toInt().coerceIn(0, lap1DataList.lastIndex)
                    val t2 = (progress * lap2DataList.lastIndex).toInt().coerceIn(0, lap2DataList.lastIndex)
                    Pair(t1, t2)
                }
            }
        }
    }

    // --- TIME CALCULATIONS ---
    val time1Ms = remember(idx1, lap1DataList, lap1.lapTimeMillis) {
        // Sample times are interpolated from the index's share of the lap, assuming evenly spaced
        // samples. With idx 250, lastIndex 500 and a 90000 ms lap, the time is 45000 ms.
        // maxOf(..., 1) keeps a one-sample lap from dividing by zero.
        if (lap1DataList.isEmpty() || lap1.lapTimeMillis <= 0) 0 else (idx1.toFloat() / maxOf(lap1DataList.lastIndex, 1) * lap1.lapTimeMillis).toInt()
    }
    val time2Ms = remember(idx2, lap2DataList, lap2.lapTimeMillis) {
        if (lap2DataList.isEmpty() || lap2.lapTimeMillis <= 0) 0 else (idx2.toFloat() / maxOf(lap2DataList.lastIndex, 1) * lap2.lapTimeMillis).toInt()
    }

    // Calculate the gap based on where they are on the track relative to their elapsed times
    val positionDeltaMs = time2Ms - time1Ms
    // A positive delta means lap 2 reached this point later, so lap 1 is ahead. Gaps within 30 ms
    // count as even, and formattedDelta uses the same threshold so its sign matches the color.
    val lap1Ahead = positionDeltaMs > 30
    val lap2Ahead = positionDeltaMs < -30
    val deltaColor = if (lap1Ahead) Color(0xFF38BDF8) else if (lap2Ahead) Color(0xFFF97316) else Color(0xFF10B981)

    val formattedDelta = remember(positionDeltaMs) {
        val deltaSec = abs(positionDeltaMs) / 1000.0
        val sign = when {
            positionDeltaMs > 30 -> "-"
            positionDeltaMs < -30 -> "+"
            else -> "\u00b1"
        }
        "$sign${formatDeltaSeconds(deltaSec)}"
    }

    val activeLap1Data = lap1DataList.getOrNull(idx1)
    val activeLap2Data = lap2DataList.getOrNull(idx2)

    // --- UI LAYOUT ---
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {

        TelemetryComparisonContent(
            showLayoutMenu = showLayoutMenu,
            allPossibleComparisonCards = allPossibleComparisonCards,
            activeCards = activeCards,
            lap1 = lap1,
            lap2 = lap2,
            onBack = onBack,
            isLoading = isLoadingState,
            maximizedCardId = maximizedCardId,
            idx1 = idx1,
            idx2 = idx2,
            activeLap1Data = activeLap1Data,
            activeLap2Data = activeLap2Data,
            isMetric = isMetric,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            lap1DataList = lap1DataListState,
            lap2DataList = lap2DataListState,
            measurementSystem = measurementSystemState,
            maxTrackDistance = maxTrackDistance,
            syncMode = syncModeState,
            progress = progressState,
            isPlaying = isPlayingState,
            time1Ms = time1Ms,
            time2Ms = time2Ms,
            deltaColor = deltaColor,
            formattedDelta = formattedDelta,
            lap1Ahead = lap1Ahead,
            lap2Ahead = lap2Ahead,
            zoomPct = zoomPctState,
            playbackSpeed = playbackSpeedState,
            savedCompareLayouts = savedCompareLayouts,
            showSaveComparePresetDialog = showSaveComparePresetDialog
        )
    }

}


/**
 * Finds the index whose track distance is closest to targetDist and, when a reference
 * position is given, refines it to the nearby sample closest to that position.
 */
fun findBestTrackPositionIndex(
    distances: FloatArray,
    dataList: List<GTData>,
    targetDist: Float,
    refX: Float? = null,
    refZ: Float? = null
): Int {
    // With no reference position or no data, the distance match is returned unchanged.
    val baseIdx = findClosestDistanceIndex(distances, targetDist)
    if (refX == null || refZ == null || dataList.isEmpty()) return baseIdx

    var bestIdx = baseIdx
    var bestDistSq = Float.MAX_VALUE

    // Search within a small window around the projected distance index
    val searchRadius = 45
    val start = maxOf(0, baseIdx - searchRadius)
    val end = minOf(dataList.lastIndex, baseIdx + searchRadius)

    for (i in start..end) {
        val d = dataList[i]
        val dx = d.positionX - refX
        val dz = d.positionZ - refZ
        // Only X and Z are compared, so height differences are ignored. The strict < keeps the
        // earliest index on ties.
        val distSq = (dx * dx) + (dz * dz)
        if (distSq < bestDistSq) {
            bestDistSq = distSq
            bestIdx = i
        }
    }
    return bestIdx
}

// Renders the comparison card selected by its card type, or an empty box for unknown types.
@Composable
private fun ComparisonCardSlot(
    cardType: String,
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    activeLap1Data: GTData?,
    activeLap2Data: GTData?,
    isMetric: Boolean,
    measurementSystem: MeasurementSystem,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
) {
    // The outer Box fills the slot, so every card and the blank fallback take the same full size.
    Box(modifier = Modifier.fillMaxSize()) {
        // Keys are matched exactly, so a misspelled or unrecognised type shows the blank Box
        // instead of failing. Cards for live values get only the current frames, which may be
        // null. Cards that draw a trace or a position get the full frame lists with both frame
        // indices. Only the three history cards take zoomWindowMs and maxDurationMs.
        when (cardType) {
            "session_stats" -> DualSessionStatsCard(lap1, lap2, activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "fuel" -> DualFuelCard(activeLap1Data, activeLap2Data, measurementSystem, Modifier.fillMaxSize())
            "tires" -> DualTiresCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "centripetal_accel" -> DualCentripetalAccelerationCard(activeLap1Data, activeLap2Data, lap1DataList, lap2DataList, Modifier.fillMaxSize())
            "speed" -> DualSpeedCard(activeLap1Data, activeLap2Data, isMetric, Modifier.fillMaxSize())
            "rpm" -> DualRpmCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "gear" -> DualGearLiveCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "delta" -> DualDeltaCard(lap1, lap2, lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, Modifier.fillMaxSize())
            "track_map" -> DualTrackMapCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, Modifier.fillMaxSize())
            "inputs" -> DualPedalsCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "lap_fuel" -> DualLapFuelCard(activeLap1Data, activeLap2Data, lap1, lap2, measurementSystem, Modifier.fillMaxSize())
            "distance" -> DualDistanceCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, Modifier.fillMaxSize())
            "gear_history" -> DualGearHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "engine_temps" -> DualEngineTempsCard(activeLap1Data, activeLap2Data, measurementSystem, Modifier.fillMaxSize())
            "turbo" -> DualTurboCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "speed_history" -> DualSpeedHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "gear_led" -> DualGearLedCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "pedal_history" -> DualPedalHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "steering_wheel" -> DualWheelRotationCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            else -> Box(modifier = Modifier.fillMaxSize())
        }
    }
}

// Formats milliseconds as mm:ss.t; non-positive values give "00:00.0".
private fun formatMsToTimer(ms: Int): String {
    if (ms <= 0) return "00:00.0"
    // Digits are truncated, not rounded; for example, 83456 ms gives 1 minute, 23 seconds and 4
    // tenths, shown as "01:23.4". Past 99 minutes the field widens.
    val m = ms / 60000
    val s = (ms % 60000) / 1000
    val tenth = (ms % 1000) / 100
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}.${tenth}"
}

// White label prefixed with "+".
@Composable
private fun CardHeaderLine(label: String) {
    Text(
        text = "+ $label",
        color = Color.White,
        fontSize = 14.sp
    )
}

// A comparison card row with controls to move the card left/right or remove it.
@Composable
private fun ComparisonCardRow(
    cardLabel: String,
    index: Int,
    activeCards: SnapshotStateList<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the label take the spare width, which keeps the buttons at the right
        // edge.
        Text(
            text = cardLabel,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 13.sp
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first card has no left neighbour, so it gets no back arrow.
            if (index > 0) {
                IconButton(
                    onClick = remember(index) {
                        {
                            // The swap writes both slots of the snapshot list in place, so the
                            // change shows on the next recomposition.
                            val temp = activeCards[index]
                            activeCards[index] = activeCards[index - 1]
                            activeCards[index - 1] = temp
                        }
                    },
                    modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.Gray) }
                )
            }
            // The last card has no right neighbour, so it gets no forward arrow.
            if (index < activeCards.size - 1) {
                IconButton(
                    onClick = remember(index) {
                        {
                            val temp = activeCards[index]
                            activeCards[index] = activeCards[index + 1]
                            activeCards[index + 1] = temp
                        }
                    },
                    modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.Gray) }
                )
            }
            // Removal shifts every later card down one index, so those rows recompose with new
            // indices.
            IconButton(
                onClick = remember(index) { { activeCards.removeAt(index) } },
                modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                content = { Icon(Icons.Default.Close, null, tint = Color.DarkGray) }
            )
        }
    }
}

// Layout menu content: cards that can still be added (up to the platform limit), then the active cards.
@Composable
private fun ColumnScope.comparisonCardMenu(
    allPossibleComparisonCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    showLayoutMenu: MutableState<Boolean>,
    savedCompareLayouts: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialog: MutableState<Boolean>
) {
    comparisonPresetItems(savedCompareLayouts, showSaveComparePresetDialog, showLayoutMenu)
    // Headers are disabled items, so they cannot be clicked.
    DropdownMenuItem(text = { Text("Add Graphs (drag to reorder)", color = Color.Cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }, onClick = {}, enabled = false)

    // Mobile allows 4 cards and other platforms allow 6.
    val maxCards = if (isMobilePlatform()) 4 else 6
    // Active cards are left out, so the same card type cannot be added twice.
    val availableToAdd = allPossibleComparisonCards.filter { it.first !in activeCards }
    // The add list shows only when some card is inactive and a slot is free, so the "No slots"
    // line also appears when every card is already active.
    if (availableToAdd.isNotEmpty() && activeCards.size < maxCards) {
        availableToAdd.forEach { (type, label) ->
            DropdownMenuItem(text = { CardHeaderLine(label) }, onClick = { activeCards.add(type); setShowLayoutMenu(showLayoutMenu, false) })
        }
    } else {
        DropdownMenuItem(text = { Text("No slots available (Max $maxCards)", color = Color.LightGray, fontSize = 13.sp) }, onClick = {}, enabled = false)
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(text = { Text("Active Graphs (drag to reorder)", color = Color.Green, fontSize = 13.sp, fontWeight = FontWeight.Bold) }, onClick = {}, enabled = false)
    if (activeCards.isEmpty()) {
        DropdownMenuItem(text = { Text("None active! Click above to add.", color = Color.Red, fontSize = 13.sp) }, onClick = {}, enabled = false)
    } else {
        activeCards.forEachIndexed { index, cardId ->
            val cardLabel = allPossibleComparisonCards.find { it.first == cardId }?.second ?: cardId
            // Clicking does nothing here; reordering goes through cardItemContent.
            DropdownMenuItem(text = { ComparisonCardRow(cardLabel, index, activeCards) }, onClick = {})
        }
    }
}

@Composable
private fun RowScope.playPauseLabel(isPlaying: MutableState<Boolean>) {
    Text(
        text = if (readIsPlaying(isPlaying)) "Pause" else "Play",
        color = if (readIsPlaying(isPlaying)) Color.White else Color.Black,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.speedOptionLabel(
    speed: Float,
    isSelected: Boolean
) {
    Text("${speed}x", fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
}

private fun seekPlayback(
    progress: MutableState<Float>,
    isPlaying: MutableState<Boolean>,
    it: Float
) {
    setPlaybackProgress(progress, it)
    // Seeking pauses playback so the position stays where the user dropped it.
    setIsPlaying(isPlaying, false)
}

private fun playbackSpeedChanged(
    speed: Float,
    playbackSpeed: MutableState<Float>
) {
    setPlaybackSpeed(playbackSpeed, speed)
}

private fun zoomChanged(
    zoomPct: MutableState<Float>,
    it: Float
) {
    setZoomPct(zoomPct, it)
}

// Layout menu button in the row, with the dropdown for choosing which comparison cards are shown.
@Composable
private fun RowScope.comparisonRowContent(
    showLayoutMenu: MutableState<Boolean>,
    allPossibleComparisonCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    savedCompareLayouts: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialog: MutableState<Boolean>
) {
    // The Box gives the DropdownMenu a parent to anchor to, so the menu opens at the icon button
    // rather than elsewhere in the row.
    Box(
        modifier = Modifier
    ) {
        // The button only ever opens the menu.
        IconButton(
            onClick = { showLayoutMenu.value = true },
            content = {
                Icon(Icons.Default.ViewModule, "Add Comparisons")
            },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        )

        // Visibility follows showLayoutMenu alone, so the button, a dismiss tap or the menu
        // content can each open or close it by writing that one state.
        DropdownMenu(
            expanded = showLayoutMenu.value,
            onDismissRequest = { showLayoutMenu.value = false },
            modifier = Modifier
                .background(Color(0xFF1E293B))
                .border(1.dp, Color.DarkGray)
                .width(260.dp),
        ) {
            // Receives the same state, so it can close the menu too.
            comparisonCardMenu(
                savedCompareLayouts = savedCompareLayouts,
                showSaveComparePresetDialog = showSaveComparePresetDialog,
                allPossibleComparisonCards = allPossibleComparisonCards,
                activeCards = activeCards,
                showLayoutMenu = showLayoutMenu,
            )
        }
    }
}

/**
 * Header for a two-lap comparison. The title reads only lap1's track name, so lap2's track is
 * never shown here.
 */
@Composable
private fun ComparisonLapHeader(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity
) {
    Column {
        Text(
            text = "Compare Laps: ${lap1.trackName}",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null uploader falls back to "Driver 1" or "Driver 2", so each label still says
            // which lap it belongs to.
            val name1 = lap1.uploaderName ?: "Driver 1"
            // Lap 1 is drawn in blue and lap 2 in orange, so each lap keeps its own colour.
            Text(
                text = "Lap 1 ($name1 • v${lap1.displayPatchVersion}): ${formatLapTime(lap1.lapTimeMillis)}",
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "  •  ",
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            val name2 = lap2.uploaderName ?: "Driver 2"
            Text(
                text = "Lap 2 ($name2 • v${lap2.displayPatchVersion}): ${formatLapTime(lap2.lapTimeMillis)}",
                color = Color(0xFFF97316),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Header row with back, an optional home button, then a divider; it draws no title itself.
 */
@Composable
fun TelemetryComparisonScreen(
    onBack: () -> Unit,
) {
    // A null value from this composition local hides the home button, so the divider then follows
    // the back button directly.
    val navigateToHome = LocalNavigateToHome.current

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The hand cursor appears only under a hovering pointer.
        IconButton(
            onClick = onBack,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back to Headset",
                tint = Color.White,
            )
        }
        // Home button only when a home navigation is provided
        if (navigateToHome != null) {
            IconButton(
                onClick = navigateToHome,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Home",
                    tint = Color.White,
                )
            }
        }
        // Spacers on both sides keep the 1 dp divider 6 dp from the icons and from anything placed
        // after this row.
        Spacer(Modifier.width(6.dp))

        // Visual break
        Box(
            Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.2f))
        )

        Spacer(Modifier.width(6.dp))
    }
}

// Draws the header of the lap comparison: the track title line and the two
// driver lines for the compared laps.
@Composable
private fun lapComparisonHeader(lap1: SavedLapEntity, lap2: SavedLapEntity) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title reads only lap1's track name; lap2's trackName is never shown here.
        Text(
            text = "Compare Laps: ${lap1.trackName}",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null uploader name falls back to a position label, so the header can still tell
            // the two laps apart.
            val uploaderName1 = lap1.uploaderName ?: "Driver 1"
            // Lap 1 is drawn in light blue and lap 2 in orange, keeping the two laps visually
            // separate.
            Text(
                text = "Lap 1 ($uploaderName1 • v${lap1.displayPatchVersion}): ${formatLapTime(lap1.lapTimeMillis)}",
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Gray separator between the two lap lines, at the same size and weight as its
            // neighbours.
            Text(
                text = "  •  ",
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            val uploaderName2 = lap2.uploaderName ?: "Driver 2"
            Text(
                text = "Lap 2 ($uploaderName2 • v${lap2.displayPatchVersion}): ${formatLapTime(lap2.lapTimeMillis)}",
                color = Color(0xFFF97316),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Back button, optional home button and a thin vertical divider.
@Composable
private fun TelemetryComparisonNavigationIcons(
    onBack: () -> Unit
) {
    val navigateToHome = LocalNavigateToHome.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The hand cursor appears only with a hovering pointer such as a mouse.
        IconButton(onClick = onBack, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
        }
        // The home button renders only when a provider supplies LocalNavigateToHome; a null value
        // hides it, leaving just the back button.
        if (navigateToHome != null) {
            IconButton(onClick = navigateToHome, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                Icon(Icons.Default.Home, null, tint = Color.White)
            }
        }
        // Equal 6dp gaps on both sides center the 1dp-wide, 18dp-tall divider between the icons
        // and whatever follows this row.
        Spacer(Modifier.width(6.dp))
        Box(Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.2f)))
        Spacer(Modifier.width(6.dp))
    }
}

// Body of the telemetry comparison screen: the top bar, the loading state, the grid of
// comparison cards or the maximised card, and the playback controls with their readouts.
@Composable
fun BoxWithConstraintsScope.TelemetryComparisonContent(
    showLayoutMenu: MutableState<Boolean>,
    allPossibleComparisonCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    onBack: () -> Unit,
    isLoading: MutableState<Boolean>,
    maximizedCardId: MutableState<String?>,
    idx1: Int,
    idx2: Int,
    activeLap1Data: GTData?,
    activeLap2Data: GTData?,
    isMetric: Boolean,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    lap1DataList: MutableState<List<GTData>>,
    lap2DataList: MutableState<List<GTData>>,
    measurementSystem: State<MeasurementSystem>,
    maxTrackDistance: Float,
    syncMode: MutableState<CompareSyncMode>,
    progress: MutableState<Float>,
    isPlaying: MutableState<Boolean>,
    time1Ms: Int,
    time2Ms: Int,
    deltaColor: Color,
    formattedDelta: String,
    lap1Ahead: Boolean,
    lap2Ahead: Boolean,
    zoomPct: MutableState<Float>,
    playbackSpeed: MutableState<Float>,
    savedCompareLayouts: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialog: MutableState<Boolean>
) {
    val isTablet = isTabletDevice()
    // A device counts as a small mobile when it is a mobile platform, not a tablet, and either its
    // width is at most 412dp or its height is at most 915dp. One small dimension is enough. This
    // flag picks the compact top bar and the 56dp app bar estimate below.
    val isSmallMobile = isMobilePlatform() && !isTablet && (maxWidth <= 412.dp || maxHeight <= 915.dp)
    // maxHeight of the enclosing constraints is read once here and covers the whole screen body,
    // including the bars subtracted below.
    val screenHeight = maxHeight
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Actions shared by both top bar variants
        val comparisonActions: @Composable RowScope.() -> Unit = {
            comparisonRowContent(
                showLayoutMenu = showLayoutMenu,
                allPossibleComparisonCards = allPossibleComparisonCards,
                activeCards = activeCards,
                savedCompareLayouts = savedCompareLayouts,
                showSaveComparePresetDialog = showSaveComparePresetDialog
            )
        }

        // --- Responsive Header ---
        if (isSmallMobile) {
            TopAppBar(
                title = { ComparisonLapHeader(lap1, lap2) },
                navigationIcon = { TelemetryComparisonScreen(onBack) },
                actions = comparisonActions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1E293B))
            )
        } else {
            CenterAlignedTopAppBar(
                title = { lapComparisonHeader(lap1, lap2) },
                navigationIcon = { TelemetryComparisonNavigationIcons(onBack) },
                actions = comparisonActions,
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color(0xFF1E293B))
            )
        }

        // weight(1f) gives the card area only the height left after the top bar and the bottom
        // controls. This keeps the controls pinned at the bottom instead of pushed off screen by
        // tall rows.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFF38BDF8))
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Loading comparison telemetry files...", color = Color.LightGray, fontSize = 14.sp)
                    }
                }
            } else {
                // Compute dynamic height distribution for grid rows if needed
                val appBarHeight = if (isSmallMobile) 56.dp else 64.dp
                // This must track the real height of the bottom controls. If it is too small, rows
                // are sized taller than the visible area and the grid scrolls when it need not.
                val bottomBarHeight = 120.dp
                val contentPadding = 32.dp // Approximate total vertical padding (16 top + 16 bottom)

                // This is an estimate from fixed heights, not measured ones. For example, a 900dp
                // tall screen that is not a small mobile gives 900 - 64 - 120 - 32 = 684dp. The
                // result can be negative on short screens, but the row height below is raised to
                // the minimum anyway.
                val availableContentHeight = screenHeight - appBarHeight - bottomBarHeight - contentPadding

                // When a card is maximised, the grid, its scroll state and the row sizing are
                // skipped. Clearing maximizedCardId brings the grid back.
                if (maximizedCardId.value != null) {
                    // Render only the maximized card
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Back to grid button
                        Box(
                            modifier = Modifier
                                .clickable { maximizedCardId.value = null }
                                .background(Color(0xFF1E293B), RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x35FFFFFF), RoundedCornerShape(6.dp))
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .pointerHoverIcon(PointerIcon.Hand),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("← Back to Comparison Grid", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }

                        // Maximized widget card wrapper - hosting the exact same design in full vertical space
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // maximizedCardId was checked non-null at the branch above during this
                            // same composition, which the !! relies on. Only the chosen card is
                            // passed the same frame indices and data as the grid cards.
                            ComparisonCardSlot(
                                cardType = maximizedCardId.value!!,
                                lap1 = lap1,
                                lap2 = lap2,
                                lap1DataList = lap1DataList.value,
                                lap2DataList = lap2DataList.value,
                                lap1FrameIndex = idx1,
                                lap2FrameIndex = idx2,
                                activeLap1Data = activeLap1Data,
                                activeLap2Data = activeLap2Data,
                                isMetric = isMetric,
                                measurementSystem = measurementSystem.value,
                                zoomWindowMs = zoomWindowMs,
                                maxDurationMs = maxDurationMs
                            )
                        }
                    }
                } else {
                    // Render normal comparison grid
                    val isMobile = isMobilePlatform()
                    // Only the first 4 (mobile) or 6 (other) active cards are drawn. Extra entries
                    // stay in activeCards but are not shown until earlier ones are removed.
                    val maxCards = if (isMobile) 4 else 6
                    val displayList = activeCards.take(maxCards)

                    // With no active cards, a hint replaces the grid, and no scroll state or row
                    // sizing is created.
                    if (displayList.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("No cards selected", color = Color.LightGray, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("Tap the dashboard icon in the top bar to add comparison widgets.", color = Color.Gray, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // Chunking gives at most 2 rows on either platform (4 / 2 or 6 / 3). The
                        // last row can be shorter, and because every card takes weight(1f), its
                        // cards widen to fill it. For example, 5 desktop cards give a row of 3 and
                        // a row of 2 half-width cards.
                        val rows = displayList.chunked(if (isMobile) 2 else 3)

                        // Calculate row height based on available vertical space
                        val minRowHeight = if (isMobile) 200.dp else 240.dp
                        // Rows share the available height but never shrink below the minimum card height.
                        val calculatedRowHeight = if (rows.isNotEmpty()) {
                            (availableContentHeight / rows.size).coerceAtLeast(minRowHeight)
                        } else {
                            minRowHeight
                        }

                        val compareScrollState = rememberScrollState()
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(compareScrollState)
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                for (rowSlots in rows) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        for (cardType in rowSlots) {
                                            // Wrapper box for each card
                                            Box(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .height(calculatedRowHeight)
                                                    .pointerInput(cardType) {
                                                        // pointerInput is keyed on cardType, so the press
                                                        // handler restarts whenever this slot starts showing
                                                        // a different card. Otherwise it would keep the id
                                                        // it captured first.
                                                        with(MaximizeCardTapHandler(cardType, maximizedCardId)) { invoke() }
                                                    },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                ComparisonCardSlot(
                                                    cardType = cardType,
                                                    lap1 = lap1,
                                                    lap2 = lap2,
                                                    lap1DataList = lap1DataList.value,
                                                    lap2DataList = lap2DataList.value,
                                                    lap1FrameIndex = idx1,
                                                    lap2FrameIndex = idx2,
                                                    activeLap1Data = activeLap1Data,
                                                    activeLap2Data = activeLap2Data,
                                                    isMetric = isMetric,
                                                    measurementSystem = measurementSystem.value,
                                                    zoomWindowMs = zoomWindowMs,
                                                    maxDurationMs = maxDurationMs
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // The scrollbar is declared after the column inside the same Box, so
                            // it draws over the cards at the right edge. It shares
                            // compareScrollState to follow the grid's scroll.
                            AppVerticalScrollbar(
                                scrollState = compareScrollState,
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .fillMaxHeight()
                                    .padding(end = 2.dp)
                            )
                        }
                    }
                }
            }
        }

        // --- Bottom controls / timeline slider ---
        if (!isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E293B))
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Row 1: Slider + Time Labels
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (syncMode.value == CompareSyncMode.TIME) {
                            // progress runs from 0 to 1 over the longest lap duration. For
                            // example, 0.5 of 90000 ms shows the timer for 45000 ms. toInt
                            // truncates, so the last partial millisecond is dropped.
                            val currentElapsedMs = (progress.value * maxDurationMs).toInt()
                            Text(
                                text = formatMsToTimer(currentElapsedMs),
                                modifier = Modifier.width(64.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            // Distance mode maps progress onto maxTrackDistance in metres. For
                            // example, 0.25 of 4000 gives 1000m, or 3280ft using 3.28084 ft per
                            // metre. Both values are truncated, not rounded.
                            val currentDistM = progress.value * maxTrackDistance
                            val currentDistStr = if (isMetric) {
                                "${currentDistM.toInt()}m"
                            } else {
                                "${(currentDistM * 3.28084f).toInt()}ft"
                            }
                            Text(
                                text = currentDistStr,
                                modifier = Modifier.width(64.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Any drag of the timeline sets progress directly and stops playback.
                        // Playing resumes only through the play button.
                        BorderedSlider(
                            value = progress.value,
                            onValueChange = { newVal ->
                                progress.value = newVal
                                isPlaying.value = false
                            },
                            modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand)
                        )

                        Spacer(modifier = Modifier.width(12.dp))

                        if (syncMode.value == CompareSyncMode.TIME) {
                            Text(
                                text = formatMsToTimer(maxDurationMs),
                                modifier = Modifier.width(64.dp),
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            // The total uses the same metre-to-foot factor as the current
                            // position, so both labels use the same unit.
                            val totalDistStr = if (isMetric) {
                                "${maxTrackDistance.toInt()}m"
                            } else {
                                "${(maxTrackDistance * 3.28084f).toInt()}ft"
                            }
                            Text(
                                text = totalDistStr,
                                modifier = Modifier.width(64.dp),
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Row 2: Sync Tabs (Left) + Live Deltas or Info (Right)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Row-2 Portion 1: Sync Tabs (Left)
                        Row(
                            modifier = Modifier
                                .background(Color(0xFF0F172A), RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFF334155), RoundedCornerShape(8.dp))
                                .padding(3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each tab writes syncMode directly. The selected one gets the filled
                            // background, and every readout above and beside switches on the same
                            // value.
                            Box(
                                modifier = Modifier
                                    .clickable { syncMode.value = CompareSyncMode.TIME }
                                    .background(
                                        if (syncMode.value == CompareSyncMode.TIME) Color(0xFF2563EB) else Color.Transparent,
                                        RoundedCornerShape(6.dp)
                                    )
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                                    .pointerHoverIcon(PointerIcon.Hand),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "⏱️ Real Time",
                                    fontSize = 11.sp,
                                    fontWeight = if (syncMode.value == CompareSyncMode.TIME) FontWeight.Bold else FontWeight.Medium,
                                    color = if (syncMode.value == CompareSyncMode.TIME) Color.White else Color.Gray
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .clickable { syncMode.value = CompareSyncMode.TRACK_POSITION }
                                    .background(
                                        if (syncMode.value == CompareSyncMode.TRACK_POSITION) Color(0xFF2563EB) else Color.Transparent,
                                        RoundedCornerShape(6.dp)
                                    )
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                                    .pointerHoverIcon(PointerIcon.Hand),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "📍 Same Corner",
                                    fontSize = 11.sp,
                                    fontWeight = if (syncMode.value == CompareSyncMode.TRACK_POSITION) FontWeight.Bold else FontWeight.Medium,
                                    color = if (syncMode.value == CompareSyncMode.TRACK_POSITION) Color.White else Color.Gray
                                )
                            }
                        }

                        // Info / Live Deltas near tabs (right aligned)
                        if (syncMode.value == CompareSyncMode.TRACK_POSITION) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Lap 1 and lap 2 colours match the colours used for each lap
                                // elsewhere on this screen, so the readouts are easy to pair.
                                Text("L1: ${formatMsToTimer(time1Ms)}", fontSize = 11.sp, color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold)
                                Text("•", fontSize = 11.sp, color = Color(0xFF64748B))
                                Text("L2: ${formatMsToTimer(time2Ms)}", fontSize = 11.sp, color = Color(0xFFF97316), fontWeight = FontWeight.Bold)
                                // Deltas are always in the "lap time" metric, NOT influenced by metric/imperial mapping
                                Box(
                                    modifier = Modifier
                                        .background(deltaColor.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                                        .border(1.dp, deltaColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // lap1Ahead is checked before lap2Ahead, so if both were true
                                    // the label reads "L1 Ahead". "Tied" appears only when both
                                    // are false.
                                    Text(
                                        text = "Δt: $formattedDelta (${if (lap1Ahead) "L1 Ahead" else if (lap2Ahead) "L2 Ahead" else "Tied"})",
                                        color = deltaColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        } else {
                            Text(
                                "Independent vehicle positions in real time",
                                fontSize = 11.sp,
                                color = Color(0xFF94A3B8)
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Row 3: Playback controls (Left) + Zoom & Speed (Right)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Row-3 portion 1: Player controls (Play/Pause & Reset)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Pressing play at or past the end (progress >= 1) first rewinds to 0,
                            // so playback restarts from the start. If it is still marked playing
                            // at the end, the same press rewinds and pauses.
                            Button(
                                onClick = {
                                    if (progress.value >= 1.0f) {
                                        progress.value = 0f
                                    }
                                    isPlaying.value = !isPlaying.value
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isPlaying.value) Color(0xFFEF4444) else Color(0xFF38BDF8)
                                )
                            ) {
                                playPauseLabel(isPlaying)
                            }

                            // Reset always rewinds to the start and pauses, whatever the current
                            // state.
                            TextButton(
                                onClick = {
                                    progress.value = 0f
                                    isPlaying.value = false
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("Reset", color = Color.LightGray)
                            }
                        }

                        // Row-3 portion 2: Zoom and speed presets (Right)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Zoom
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.width(200.dp)
                            ) {
                                Text("Zoom:", color = Color.LightGray, fontSize = 12.sp)
                                // Zoom is limited to 5%–100%, so a zero-width window can never be
                                // requested.
                                BorderedSlider(
                                    value = zoomPct.value,
                                    onValueChange = { newVal ->
                                        zoomPct.value = newVal
                                    },
                                    modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand),
                                    valueRange = 0.05f..1.0f
                                )
                                // From 0.99 up the label reads "Full". Below that, the value is
                                // truncated to a whole percent, so 0.256 shows "25%" and the
                                // minimum shows "5%".
                                Text(
                                    text = if (zoomPct.value >= 0.99f) "Full" else "${(zoomPct.value * 100).toInt()}%",
                                    modifier = Modifier.width(32.dp),
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                            }

                            // Speed presets
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Speed:", color = Color.LightGray, fontSize = 12.sp)
                                // The highlight compares floats exactly. This works because
                                // playbackSpeed is only set here from these same constants, but a
                                // speed set to any other value elsewhere would highlight no
                                // button.
                                val speeds = listOf(0.1f, 0.25f, 0.5f, 1.0f, 2.0f)
                                for (speed in speeds) {
                                    TextButton(
                                        onClick = {
                                            playbackSpeed.value = speed
                                        },
                                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                                        colors = ButtonDefaults.textButtonColors(
                                            contentColor = if (playbackSpeed.value == speed) Color(0xFF38BDF8) else Color.White
                                        )
                                    ) {
                                        speedOptionLabel(speed, playbackSpeed.value == speed)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// State reads and writes of the comparison controls.
private fun setShowLayoutMenu(showLayoutMenu: MutableState<Boolean>, value: Boolean) { showLayoutMenu.value = value }
private fun readIsPlaying(isPlaying: MutableState<Boolean>): Boolean = isPlaying.value
private fun setIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) { isPlaying.value = value }
private fun setPlaybackProgress(progress: MutableState<Float>, value: Float) { progress.value = value }
private fun setPlaybackSpeed(playbackSpeed: MutableState<Float>, value: Float) { playbackSpeed.value = value }
private fun setZoomPct(zoomPct: MutableState<Float>, value: Float) { zoomPct.value = value }

/** The index of the sample whose cumulative distance is nearest the target (distances rise along the lap). */
internal fun findClosestDistanceIndex(distances: FloatArray, targetDist: Float): Int {
    if (distances.isEmpty()) return 0
    var idx = distances.binarySearch(targetDist)
    if (idx >= 0) return idx
    idx = -idx - 1
    if (idx <= 0) return 0
    if (idx >= distances.size) return distances.lastIndex
    return if (targetDist - distances[idx - 1] <= distances[idx] - targetDist) idx - 1 else idx
}

/** A gap in seconds with three decimals, e.g. 0.347 gives "0.347s". */
internal fun formatDeltaSeconds(seconds: Double): String = "${"%.3f".format(seconds)}s"

// The saved compare layouts (saved_compare_layouts, up to 5): restore or delete one, or save the
// current cards under a name.
@Composable
private fun ColumnScope.comparisonPresetItems(
    savedCompareLayouts: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialog: MutableState<Boolean>,
    showLayoutMenu: MutableState<Boolean>
) {
    val scope = rememberCoroutineScope()
    DropdownMenuItem(text = { Text("Saved Layouts", color = Color.Gray, fontSize = 12.sp) }, onClick = {}, enabled = false)
    savedCompareLayouts.value.forEach { preset ->
        DropdownMenuItem(
            text = { Text(preset.name, color = Color.White, fontSize = 13.sp) },
            trailingIcon = {
                IconButton(onClick = { scope.launch { deleteComparePresetOption(preset) } }) {
                    Icon(Icons.Default.Close, contentDescription = "Delete Layout", tint = Color(0xFFEF4444), modifier = Modifier.size(16.dp))
                }
            },
            onClick = { scope.launch { SettingsManager.restoreComparePreset(preset) }; setShowLayoutMenu(showLayoutMenu, false) }
        )
    }
    DropdownMenuItem(
        text = { Text("Save current layout…", color = Color(0xFF38BDF8), fontSize = 13.sp) },
        onClick = { showSaveComparePresetDialog.value = true; setShowLayoutMenu(showLayoutMenu, false) }
    )
    Divider(color = Color.DarkGray)
}

@Composable
private fun SaveComparePresetDialog(
    activeCards: SnapshotStateList<String>,
    savedCompareLayouts: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialog: MutableState<Boolean>
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    val selectedToOverwrite = remember { mutableStateOf<String?>(null) }
    val isMaxReached = savedCompareLayouts.value.size >= 5
    AlertDialog(
        onDismissRequest = { showSaveComparePresetDialog.value = false },
        title = { Text("Save Layout", color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it.take(24) }, singleLine = true, label = { Text("Layout Name (e.g., Tires & Steering, Coaching)") }, supportingText = { Text("Max 24 characters") })
                if (isMaxReached) savedCompareLayouts.value.forEach { preset ->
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
                scope.launch { saveCompareLayoutPreset(isMaxReached, name.trim(), activeCards, selectedToOverwrite, savedCompareLayouts, showSaveComparePresetDialog) }
            }, enabled = name.isNotBlank()) { Text("OK", color = Color(0xFF38BDF8)) }
        },
        dismissButton = { TextButton(onClick = { showSaveComparePresetDialog.value = false }) { Text("Cancel", color = Color.Gray) } },
        containerColor = Color(0xFF1E293B)
    )
}
