/*
 * Draws a card that charts a driver's DR points over time, with controls in the header, a status
 * bar showing where the driver sits in their tier, and a plot that reacts to the pointer. The
 * input list is cut to the selected time window, or the full list is used when fewer than two
 * points remain. Tier bounds and y-axis bounds are derived from that list and passed with it to
 * drChartPlot, which draws on a Canvas. Four remembered states drive redraws: the ZOOM/TIER
 * toggle, the copy feedback message, and the hovered index and offset that the pointer loop writes
 * and the plot reads. The range is not stored here; a click only calls onRangeSelected, so the
 * caller must pass the new selectedRange back in.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Renders nothing at all, not even an empty card, unless at least two points are available to draw
 * a line. The optional current rating, ratio, safety rating and nickname are nullable and are
 * passed to the copy helper unchanged.
 */
@Composable
fun GtDrLineChart(
    data: List<IRacingMemberChartData>,
    measurementSystem: MeasurementSystem,
    selectedRange: String,
    onRangeSelected: (String) -> Unit,
    currentDriverRating: Int? = null,
    currentDrPointRatio: Float? = null,
    driverNickname: String? = null,
    currentSafetyRating: String? = null,
    onShareDiscord: (() -> Unit)? = null
) {
    // False by default, so the TIER button starts highlighted. The value is only forwarded to
    // drChartPlot as isZoomMode.
    val isZoomMode = remember { mutableStateOf(false) }

    // Recomputed only when data or selectedRange changes, so the current time is read once per
    // change and the window does not slide while the value is remembered.
    val filteredData = remember(data, selectedRange) {
        // parsedDate is compared against this wall-clock value in milliseconds, so both must share
        // the same epoch-millisecond scale.
        val now = System.currentTimeMillis()
        // 86_400_000 is the number of milliseconds in a day, so "30d" gives a cutoff of now minus
        // 2,592,000,000 ms. "all" and any unknown key fall to a cutoff of 0, which keeps every
        // entry whose parsedDate is above 0.
        val cutoff = when (selectedRange) {
            "30d"  -> now - 30L  * 86_400_000L
            "90d"  -> now - 90L  * 86_400_000L
            "180d" -> now - 180L * 86_400_000L
            "365d" -> now - 365L * 86_400_000L
            else   -> 0L
        }
        // The comparison is strict, so an entry dated exactly at the cutoff is dropped.
        data.filter { it.parsedDate > cutoff }
    }

    // A window holding 0 or 1 points cannot form a line, so the full history is shown instead. In
    // that case the highlighted range button no longer matches the plotted span.
    val effectiveData = if (filteredData.size >= 2) filteredData else data
    // The early return is safe for Compose here because no remember call has run yet on this path.
    if (effectiveData.size < 2) return

    // first and last are treated as the oldest and newest points, so the list must arrive sorted
    // by date ascending. With a first point of 1500 and a last point of 1820, periodDelta is 320.
    val latestDr = effectiveData.last().drPoints
    val firstDr = effectiveData.first().drPoints
    val periodDelta = latestDr - firstDr

    // The tier bounds come from the reported current rating when one is given, while the distances
    // below are still measured from the last charted point.
    val activeRating = currentDriverRating ?: latestDr
    val tierLower = getTierThreshold(activeRating)
    val tierUpper = getNextTierThreshold(activeRating)
    // The values are clamped at 0 so the badges never show negative distances. Example with floor
    // 2000, ceiling 3000 and latestDr 2450: 550 points to promote, a buffer of 450, tierRange 1000
    // and a fraction of 0.45.
    val pointsToPromote = (tierUpper - latestDr).coerceAtLeast(0)
    val safetyBuffer = (latestDr - tierLower).coerceAtLeast(0)
    // A floor of at least 1 keeps the fraction below from dividing by zero when both thresholds
    // are equal.
    val tierRange = (tierUpper - tierLower).coerceAtLeast(1)
    // Clamped to 0..1 because it feeds fillMaxWidth and the percent label. A latestDr outside the
    // tier would otherwise overflow or go negative.
    val tierProgressFraction = ((latestDr - tierLower).toFloat() / tierRange).coerceIn(0f, 1f)

    // Y-axis: from the lowest plotted points up to the latest points plus a cushion
    val (displayMin, displayMax) = run {
        // The bottom of the axis is the lowest value in the plotted set, so the lowest point sits
        // on the bottom edge.
        val finalMin = effectiveData.minOf { it.drPoints }.toFloat()
        // The headroom is the larger of 5000 and 1000 per digit of latestDr. For 2450 (4 digits),
        // 4000 loses to 5000, giving a top of 7450. For 123456 (6 digits), the headroom is 6000.
        val finalMax = (latestDr + maxOf(5000, latestDr.toString().length * 1000)).toFloat()
        val minDelta = 3000f
        if (finalMax - finalMin < minDelta) finalMin to (finalMin + minDelta) else finalMin to finalMax
    }
    // Kept at 1 or more because drChartPlot receives it as the span for scaling values.
    val range = (displayMax - displayMin).coerceAtLeast(1f)

    // The scope is tied to this composition, so a copy that is still running is cancelled if the
    // card leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // Created once per composition and passed to the plot for measuring its text.
    val textMeasurer = rememberTextMeasurer()
    val clipboardManager = LocalClipboardManager.current
    // The state object itself, not its value, is handed to the copy helper and the banner. The
    // toast row below is visible whenever it holds a non-null message.
    val copyFeedbackMessage = remember { mutableStateOf<String?>(null) }
    // Written by the pointer loop below. Because the value is read when drChartPlot is called,
    // every change recomposes this composable and redraws the chart.
    val hoveredIndex = remember { mutableStateOf<Int?>(null) }
    val hoveredOffset = remember { mutableStateOf<Offset?>(null) }

    // A raw float factor used to turn the pointer's pixel positions into dp for hit-testing.
    val density    = LocalDensity.current.density
    val chartHeightDp = 194.dp

    Card {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // ── Header row ─────────────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left cluster holds the title and the class badge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "DR POINTS TREND",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp
                    )

                    // Class-aware DR tier badge
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0x443B82F6), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 2.5.dp)
                    ) {
                        // Any leading "DR " is stripped from the tier name so the badge reads
                        // "Class …". A name without that prefix passes through unchanged.
                        Text(
                            text = "Class ${getTierName(activeRating).removePrefix("DR ")}",
                            color = Color(0xFF60A5FA),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The right cluster holds the copy and share actions, the y-axis toggle and the
                // range buttons, in that order.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Copy to clipboard button
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0x4438BDF8), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .clickable {
                                // The copy runs in a coroutine so that it does not block the click
                                // handler.
                                coroutineScope.launch {
                                    // It copies effectiveData, which is exactly what the chart
                                    // shows, including the full-history fallback. selectedRange
                                    // still carries the label the user picked.
                                    copyProgressChartToClipboard(
                                        data = effectiveData,
                                        driverNickname = driverNickname,
                                        currentDriverRating = currentDriverRating,
                                        currentDrPointRatio = currentDrPointRatio,
                                        currentSafetyRating = currentSafetyRating,
                                        selectedRange = selectedRange,
                                        measurementSystem = measurementSystem,
                                        clipboardManager = clipboardManager,
                                        copyFeedbackMessage = copyFeedbackMessage
                                    )
                                }
                            }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.ContentCopy,
                                contentDescription = "Copy Progress Chart to Clipboard",
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFF38BDF8)
                            )
                            Text(
                                text = "COPY",
                                color = Color(0xFF38BDF8),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Share to Discord button
                    if (onShareDiscord != null) {
                        // The share button exists only when a callback is supplied. The composable
                        // does nothing itself beyond calling it.
                        Box(
                            modifier = Modifier
                                .background(Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x665865F2), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                                .clickable { onShareDiscord() }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 7.dp, vertical = 4.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Share,
                                    contentDescription = "Share to Discord",
                                    modifier = Modifier.size(12.dp),
                                    tint = Color(0xFF818CF8)
                                )
                                Text(
                                    text = "DISCORD",
                                    color = Color(0xFF818CF8),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.width(4.dp))

                    // Y-axis mode toggle
                    Box(
                        modifier = Modifier
                            .background(if (isZoomMode.value) Color(0xFF2563EB) else Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .border(1.dp, if (isZoomMode.value) Color(0xFF60A5FA) else Color(0xFF334155), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .clickable { isZoomMode.value = true }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    ) {
                        // ZOOM and TIER are the two faces of one boolean. Each button sets it to a
                        // fixed value, so clicking the one already active changes nothing.
                        Text(
                            text = "ZOOM",
                            color = if (isZoomMode.value) Color.White else Color.LightGray,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The highlight here is the inverse of the ZOOM button's, so exactly one of
                    // the two always appears selected.
                    Box(
                        modifier = Modifier
                            .background(if (!isZoomMode.value) Color(0xFF2563EB) else Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .border(1.dp, if (!isZoomMode.value) Color(0xFF60A5FA) else Color(0xFF334155), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .clickable { isZoomMode.value = false }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = "TIER",
                            color = if (!isZoomMode.value) Color.White else Color.LightGray,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Spacer(modifier = Modifier.width(4.dp))

                    // These keys must match the cases in filteredData's when. "all" has no case
                    // and relies on the else branch for a cutoff of 0.
                    val availableRanges = listOf(
                        "30d" to "30D",
                        "90d" to "90D",
                        "180d" to "180D",
                        "365d" to "365D",
                        "all" to "ALL"
                    )

                    // Selection is compared with the selectedRange parameter, so the highlight
                    // only moves once the caller passes the new value back.
                    availableRanges.forEach { (rangeVal, label) ->
                        val isSelected = selectedRange == rangeVal
                        Box(
                            modifier = Modifier
                                .background(if (isSelected) Color(0xFF3B82F6) else Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                                .border(1.dp, if (isSelected) Color(0xFF60A5FA) else Color(0xFF334155), androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                                .clickable { onRangeSelected(rangeVal) }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // ── Copy Feedback Toast ───────────────────────────────────────────────
            AnimatedVisibility(
                visible = copyFeedbackMessage.value != null
            ) {
                // The banner receives the state itself, the same object the copy helper was given.
                copyFeedbackBanner(copyFeedbackMessage)
            }

            Spacer(Modifier.height(10.dp))

            // ── Unified Status bar ────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0F172A), androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0x18FFFFFF), androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Two stacked rows: the points and badges on top, and the tier progress bar below.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Row 1: Points & adjacent tier, aligned horizontally
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Left side: Current Points & Delta
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This shows the last charted value, not currentDriverRating, even
                            // when the two differ.
                            Text("${formatPointsNumber(latestDr)} pts", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            if (data.size > 1) {
                                // A delta of zero counts as positive and is shown green as "▲ +0".
                                val isPositive = periodDelta >= 0
                                val deltaColor = if (isPositive) Color(0xFF10B981) else Color(0xFFEF4444)
                                // The down arrow carries no minus sign because the number is
                                // printed as an absolute value.
                                val deltaPrefix = if (isPositive) "▲ +" else "▼ "
                                // The percentage is relative to the first point of the period. It
                                // falls back to 0 when firstDr is 0 or negative to avoid dividing
                                // by it.
                                val pct = if (firstDr > 0) (abs(periodDelta).toFloat() / firstDr) * 100f else 0f
                                // The percentage is rounded to one decimal place. Example: a delta
                                // of 320 on a firstDr of 1500 gives 21.333…, times 10 is 213.33,
                                // which rounds to 213, then divides to 21.3.
                                Text("$deltaPrefix${formatPointsNumber(abs(periodDelta))} (${(pct * 10).roundToInt() / 10f}%)", color = deltaColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }

                        // Right side: safety buffer & promotion badges
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The buffer badge is hidden when the tier floor is 0 or below. The
                            // floor label further down calls that case "Start".
                            if (tierLower > 0) {
                                Box(
                                    modifier = Modifier
                                        .background(Color(0x22F59E0B), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                        .border(1.dp, Color(0x66F59E0B), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    // safetyBuffer is the distance from latestDr down to the
                                    // floor, already clamped at 0.
                                    Text("▼ +${formatPointsNumber(safetyBuffer)} pts safe", color = Color(0xFFFBBF24), fontSize = 10.sp, fontWeight = FontWeight.Medium)
                                }
                            }

                            // The badge disappears once latestDr reaches or passes the ceiling,
                            // because pointsToPromote is clamped to 0.
                            if (pointsToPromote > 0) {
                                Box(
                                    modifier = Modifier
                                        .background(Color(0x2210B981), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                        .border(1.dp, Color(0x6610B981), androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text("▲ ${formatPointsNumber(pointsToPromote)} to ${getNextTierName(activeRating)}", color = Color(0xFF34D399), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    // Row 2: Integrated Tier Progress bar
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Floor, percent and ceiling are spread across the bar's width with
                        // SpaceBetween.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Left: Tier Floor Stats
                            Text(
                                text = "Floor: ${formatPointsNumber(tierLower)} pts (${if (tierLower > 0) getPrevTierName(activeRating) else "Start"})",
                                color = Color(0xFF94A3B8),
                                fontSize = 9.sp
                            )

                            // Center: Percent Completed
                            Text(
                                text = "${(tierProgressFraction * 100).toInt()}% of Class Completed",
                                color = Color(0xFF60A5FA),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold
                            )

                            // Right: Ceiling Stats
                            Text(
                                text = "Ceiling: ${formatPointsNumber(tierUpper)} pts (${getNextTierName(activeRating)})",
                                color = Color(0xFF94A3B8),
                                fontSize = 9.sp
                            )
                        }

                        Spacer(Modifier.height(3.dp))

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp))
                                .background(Color(0xFF1E293B))
                        ) {
                            // The fill width is the clamped fraction of the track. With 0.45 it
                            // covers 45% of it, and at 0 it draws nothing.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(tierProgressFraction)
                                    .fillMaxHeight()
                                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp))
                                    .background(
                                        Brush.horizontalGradient(listOf(Color(0xFF3B82F6), Color(0xFF10B981)))
                                    )
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // ── Chart area ─────────────────────────────────────────────────────────
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(chartHeightDp)
            ) {
                // A local name for the same list the header and status bar use, captured by both
                // the pointer loop and the draw call.
                val renderData = effectiveData

                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(renderData) {
                            // The handler is keyed on renderData, so this loop restarts whenever
                            // the plotted list changes and always indexes the current list.
                            awaitPointerEventScope {
                                while (true) {
                                    // Suspends until the next pointer event arrives. Only Move and
                                    // Exit change any state.
                                    val event = awaitPointerEvent()
                                    when (event.type) {
                                        // A move updates the stored offset and recomputes which
                                        // point sits nearest horizontally.
                                        PointerEventType.Move -> {
                                            event.changes.forEach { change ->
                                                val offset = change.position
                                                // The offset is kept in pixels for the plot, while
                                                // the index maths below works in dp.
                                                hoveredOffset.value = offset
                                                // The mapping treats the points as evenly spaced
                                                // across the width left after 42 dp is taken from
                                                // each side.
                                                val leftPadDp = 42f
                                                val rightPadDp = 42f
                                                // size is in pixels, so dividing by density gives
                                                // the canvas width in dp.
                                                val chartWidthDp = size.width / density
                                                val innerW = chartWidthDp - leftPadDp - rightPadDp
                                                // The divisor is the number of gaps between points,
                                                // kept at 1 or more.
                                                val stepW = innerW / (renderData.size - 1).coerceAtLeast(1)
                                                val xDp = offset.x / density
                                                // Example: a 400 dp width gives an inner width of
                                                // 316 and, with 11 points, a step of 31.6. A pointer
                                                // at 100 dp gives (100 − 42) / 31.6 = 1.84, which
                                                // rounds to index 2. Positions over the side padding
                                                // clamp to the first or last point.
                                                val index = ((xDp - leftPadDp) / stepW).roundToInt().coerceIn(0, renderData.size - 1)
                                                // The index is written only when it changes, while
                                                // the offset above is written on every move.
                                                if (hoveredIndex.value != index) {
                                                    hoveredIndex.value = index
                                                }
                                            }
                                        }
                                        // Leaving the canvas clears both values, so the next draw
                                        // gets nulls and shows no hover state.
                                        PointerEventType.Exit -> {
                                            hoveredIndex.value = null
                                            hoveredOffset.value = null
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        }
                ) {
                    // The plot gets the same bounds and tier values shown in the status bar, plus
                    // the current hover and toggle state. The three boolean flags are fixed to
                    // false by this chart.
                    drChartPlot(
                        data                = renderData,
                        displayMin          = displayMin,
                        range               = range,
                        tierUpper           = tierUpper,
                        tierLower           = tierLower,
                        textMeasurer        = textMeasurer,
                        displayMax          = displayMax,
                        activeRating        = activeRating,
                        pointsToPromote     = pointsToPromote,
                        safetyBuffer        = safetyBuffer,
                        measurementSystem   = measurementSystem,
                        hoveredIndex        = hoveredIndex.value,
                        hoveredOffset       = hoveredOffset.value,
                        isZoomMode          = isZoomMode.value,
                        drawTierLabels      = false,
                        drawTierGuides      = false,
                        keepDrMarkersVisible = false,
                    )
                }

            }
        }
    }
}
