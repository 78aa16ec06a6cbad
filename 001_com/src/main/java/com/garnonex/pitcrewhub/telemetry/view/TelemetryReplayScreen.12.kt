package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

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
                PlaybackHeader(lap, totalLapTimeMs, currentFrameIndex, lapDataList, isPlaying, playbackSpeed)
            }

            // 2. Customizable Grid Slots
            val isMobile = isMobilePlatform()
            val maxCards = if (isMobile) 4 else 6
            val cardsPerRow = if (isMobile) 2 else 3

            // Only the first maxCards entries are shown (4 on mobile, 6 elsewhere). Later entries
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
