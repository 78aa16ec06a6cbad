package com.garnonex.pitcrewhub.telemetry.view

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
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Replays a saved lap frame by frame.
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun TelemetryReplayScreen(
    lap: SavedLapEntity,
    onBack: () -> Unit
) {
    var isLoading by remember { mutableStateOf(true) }
    var lapData by remember { mutableStateOf<List<GTData>>(emptyList()) }
    var currentFrameIndex by remember { mutableStateOf(0) }
    
    var isPlaying by remember { mutableStateOf(false) }
    var playbackSpeed by remember { mutableStateOf(1.0f) }
    var activeCarInfo by remember { mutableStateOf<CarInfoEntity?>(null) }
    val isTablet = isTabletDevice()

    val coroutineScope = rememberCoroutineScope()

    // === Replay Layout Customization ===
    val savedReplayLayout by SettingsManager.replayLayoutFlow.collectAsState(
        initial = if (isMobilePlatform()) SettingsManager.getDefaultReplayLayoutForPlatform() else SettingsManager.getDefaultReplayLayout()
    )
    val activeCards = remember { mutableStateListOf<String>() }
    val allPossibleReplayCards = remember { ReplayCardRegistry.ALL_CARDS.map { it.id to it.name } }
    var showLayoutMenu by remember { mutableStateOf(false) }
    var maximizedCardId by remember { mutableStateOf<String?>(null) }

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
    var timelineVersion by remember { mutableStateOf(0) } // Dummy state to trigger recomposition on update

    // Gear History buffer
    val gearHistory = remember { GearHistoryBuffer(1800) }
    var gearHistoryVersion by remember { mutableStateOf(0) }

    // Persistence Flows
    val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(initial = MeasurementSystem.METRIC)
    SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(initial = 2.0f)

    // Fetches and prepares the whole lap upfront
    LaunchedEffect(lap) {
        isLoading = true
        // Run the loading on a background dispatcher
        withContext(Dispatchers.Default) {
            loadLapData(lap, { lapData = it }, { activeCarInfo = it })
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
                     if (needsGearHistory) gearHistory.add(p.currentGear, p.rpm, p.carId, p.rpmRevWarning, p.rpmRevLimiter)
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

        // Each sample represents approx 16.67ms of game time
        val targetFrameTimeMs = 16.67f
        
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
                 // each 16 ms tick adds about 4 ms, so a frame advances every four or five ticks.
                 if (numFramesToAdvance > 0) {
                     // Subtract the actual sim time we consumed
                     accumulatedSimTimeMs -= (numFramesToAdvance * targetFrameTimeMs)
                     val nextFrame = currentFrameIndex + numFramesToAdvance
                     
                     // Overshoot past the last sample clamps to the final frame and stops
                     // playback, so the index never leaves lapData.
                     if (nextFrame >= lapData.size) {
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

    Scaffold(
        topBar = {
            replayAppBar(
                lap = lap,
                allPossibleReplayCards = allPossibleReplayCards,
                maximizedCardId = maximizedCardId,
                showLayoutMenu = showLayoutMenu,
                activeCards = activeCards,
                isTablet = isTablet,
                coroutineScope = coroutineScope,
                onBack = onBack
            )
        },
        containerColor = Color(0xFF0F172A)
    ) { paddingValues ->
        replayBody(
            lap = lap,
            isLoading = isLoading,
            lapData = lapData,
            currentFrameIndex = currentFrameIndex,
            activeCards = activeCards,
            isPlaying = isPlaying,
            playbackSpeed = playbackSpeed,
            maximizedCardId = maximizedCardId,
            timelineHistory = timelineHistory,
            gearHistory = gearHistory,
            measurementSystem = measurementSystem,
            timelineVersion = timelineVersion,
            gearHistoryVersion = gearHistoryVersion,
            carName = activeCarInfo?.name,
            paddingValues = paddingValues
        )
    }
}
