package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.view.BorderedSlider
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar

// Body of the telemetry comparison screen: the top bar, the loading state, the grid of
// comparison cards or the maximised card, and the playback controls with their readouts.
@Composable
fun BoxWithConstraintsScope.TelemetryComparisonContent(
    showLayoutMenu: MutableState<Boolean>,
    allPossibleComparisonCards: List<String>,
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
    playbackSpeed: MutableState<Float>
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
            layoutActions(
                showLayoutMenu = showLayoutMenu,
                allPossibleComparisonCards = allPossibleComparisonCards,
                activeCards = activeCards,
                scope = this
            )
        }

        // --- Responsive Header ---
        if (isSmallMobile) {
            TopAppBar(
                title = { compactTitle(lap1, lap2) },
                navigationIcon = { compactNavigation(onBack) },
                actions = comparisonActions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1E293B))
            )
        } else {
            CenterAlignedTopAppBar(
                title = { centeredTitle(lap1, lap2) },
                navigationIcon = { centeredNavigation(onBack) },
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
                                                        with(cardPressHandler(cardType, maximizedCardId)) { invoke() }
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
                                playPauseIcon(isPlaying)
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
                                resetLabel()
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
                                        speedLabel(speed, playbackSpeed.value == speed)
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
