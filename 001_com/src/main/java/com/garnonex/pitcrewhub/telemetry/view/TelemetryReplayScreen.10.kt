/*
 * Loads one lap of telemetry samples, replays them frame by frame and works out throttle and brake
 * percentages for the frame being shown. TelemetryReplayScreen keeps all its state in remembered
 * MutableState holders and reads and writes them through small getter and setter helpers. One
 * effect loads the lap on the IO dispatcher whenever the path or lap changes. A second effect
 * advances the frame every 50 ms while playing and stops at the last frame. After a slider drag,
 * onSliderDragFinished moves the replay to the dragged frame.
 */
package com.garnonex.pitcrewhub.telemetry.view

import android.util.Log
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun TelemetryReplayScreen(
    simFilePath: String,
    lapNumber: Int,
    onBackClicked: () -> Unit
) {
    // --- Data Loading and State ---
    val lapDataList = remember { mutableStateOf<List<GTData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    val currentFrameIndex = remember { mutableIntStateOf(0) }
    val sliderPositionIndex = remember { mutableStateOf<Float?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val wasPlayingBeforeDrag = remember { mutableStateOf(false) }
    val pagerState = rememberPagerState(pageCount = { 3 })

    LaunchedEffect(simFilePath, lapNumber) {
        isLoading = true
        withContext(Dispatchers.IO) {
            val loadedGtDataList = try {
                // Keeps only the text before the first '|', or the whole string if there is none;
                // for example "lap.sim|x" becomes "lap.sim".
                val filePath = simFilePath.substringBefore('|')
                if (filePath.endsWith(".sim", ignoreCase = true)) {
                    // It's a .sim file, so use the ground truth parser
                    val gtDataMap = virtualSpaceFromFile(filePath)
                    // Takes the first list stored under key 16, or an empty list if the key is
                    // absent. An entry with no values makes first() throw, which the catch below
                    // turns into an empty list.
                    gtDataMap[16]?.values?.toList()?.first()
                        ?: emptyList()
                } else {
                    // It's a .17s18 file, so use the telemetry parser
                    val file = File(filePath)
                    val singleLapMap = parseTelemetryFile(file)
                    singleLapMap[lapNumber] ?: emptyList()
                }
            } catch (e: Exception) {
                Log.e("ReplayScreen", "Failed to load data", e)
                emptyList()
            }
            lapDataList.value = loadedGtDataList
        }
        // Runs only after withContext returns, so the loaded list is already set when loading is
        // cleared.
        isLoading = false
    }

    // Keyed on the playing flag, so pausing cancels this loop and resuming starts a new one from
    // the current frame.
    LaunchedEffect(isPlaying.value) {
        if (isPlaying.value) {
            while (isActive) {
                val lastIndex = getLapDataList(lapDataList).lastIndex
                // An empty list has lastIndex -1, so playback stops at once. With 100 frames it
                // stops at index 99, after 99 ticks of 50 ms.
                if (getCurrentFrameIndex(currentFrameIndex) >= lastIndex) {
                    setIsPlaying(isPlaying, false)
                    break
                }
                setCurrentFrameIndex(currentFrameIndex,getCurrentFrameIndex(currentFrameIndex) + 1)
                delay(50)
            }
        }
    }

    val lapDataList1 = getLapDataList(lapDataList)
    val frameIndex = getCurrentFrameIndex(currentFrameIndex)
    val currentPoint = lapDataList1.getOrNull(frameIndex)
    // Scales the raw 0..255 value to a whole percentage; 128 gives 50.19, which truncates to 50.
    // With no current point the result is 0.
    val throttlePercent = ((currentPoint?.Accel?.toFloat() ?: 0f) / 255f * 100).toInt()
    val brakePercent = ((currentPoint?.Break?.toFloat() ?: 0f) / 255f * 100).toInt()

    // Runs on every recomposition but acts only while a dragged slider position is pending.
    onSliderDragFinished(
        sliderPositionIndex,
        lapDataList,
        currentFrameIndex,
        wasPlayingBeforeDrag,
        isPlaying
    )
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
        // With 200 frames, 250.7 becomes 199 and 7.8 becomes 7. This needs at least one frame,
        // because the range 0..-1 is empty and coerceIn throws.
        setCurrentFrameIndex(currentFrameIndex, it.toInt().coerceIn(0,
            getLapDataList(lapDataList).lastIndex)
        )
        // Clearing the pending position means one drag is committed only once.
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

// A rough conversion from Mercator XY to Lat/Lon for centering the map
fun getApproxLat(x: Float): Double = (-Math.atan(0.1) * x / 2000000)
/**
 * Scales y linearly, keeping its sign.
 */
fun getApproxLon(y: Float): Double = (Math.atan(0.08) * y / 1500000)
