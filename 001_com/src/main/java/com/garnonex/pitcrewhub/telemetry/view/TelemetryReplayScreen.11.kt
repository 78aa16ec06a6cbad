package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity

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
