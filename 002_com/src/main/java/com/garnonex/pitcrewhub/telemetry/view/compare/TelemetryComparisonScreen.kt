package com.garnonex.pitcrewhub.telemetry.view.compare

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
            loadLapDataLists(lap1, lap2, lap1DataListState, lap2DataListState)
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
            boxScope = this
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
