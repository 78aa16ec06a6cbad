/*
 * Renders the driver-rating trend card: a header with the current rating, its tier and the change
 * across the chosen range, a row of range buttons, a line chart and first/last axis labels. Data
 * flows from stats through filterTrendEntries, keyed by the selected range, into chartData. The
 * header change text, the canvas and the axis labels all read chartData. The range choice lives in
 * caller-owned state, so a button click writes it and recomputes chartData. Inside the canvas, a
 * tap sets a remembered selected index that the next draw reads, and the tap's hit-test repeats
 * the draw's scale math.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlin.math.abs
import kotlin.math.roundToInt

// Size-dependent body of the trend card: lays out the header, the range
// buttons and the trend chart inside the card's BoxWithConstraints.
@Composable
internal fun BoxWithConstraintsScope.DrTrendCardBody(
    stats: DrTelemetryStats,
    selectedRangeState: MutableState<String>,
    isPureBlack: Boolean
) {
    // Delegates to state owned by the caller, so a button click here writes straight into the
    // caller's state and triggers recomposition of this body with the new range.
    var selectedRange by selectedRangeState

    val historicalStats = stats.historicalStats
    val preciseDr = stats.preciseDr
    // Recomputed only when the history, the precise rating or the range key changes. Each pair's
    // first value is the text shown on the axis and in the callout, and its second is the charted
    // integer value.
    val chartData = remember(historicalStats, preciseDr, selectedRange) {
        filterTrendEntries(stats.historicalStats, stats.preciseDr, selectedRange)
    }

    // The same class value is shown in parentheses next to the rating and also picks the colour of
    // the rating text.
    val drClass = mapDrLevelFromInt(stats.driverRating)
    val drColor = getDrTierColor(drClass)

    // Below 460dp the header splits into two rows, with the buttons on their own row. At 460dp or
    // more everything fits in one row.
    val isCompactWidth = maxWidth < 460.dp

    Column(modifier = Modifier.fillMaxSize()) {
        if (isCompactWidth) {
            // Row 1: current DR on the left, range change on the right
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "CURRENT: ${stats.preciseDr} PTS",
                        color = drColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "($drClass)",
                        color = Color.LightGray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The change is last minus first of the filtered entries, so it needs at least
                // two. For example, first 12000 and last 12500 gives "Range: +500".
                if (chartData.size >= 2) {
                    val firstDr = chartData.first().second
                    val lastDr = chartData.last().second
                    val diff = lastDr - firstDr
                    // A zero change uses the rising colour. "+" is added only for a strictly
                    // positive diff, because a negative diff already prints its own minus sign,
                    // e.g. "Range: -300".
                    val diffColor = if (diff >= 0) Color(0xFF10B981) else Color(0xFFEF4444)
                    val sign = if (diff > 0) "+" else ""
                    Text(
                        text = "Range: $sign$diff",
                        color = diffColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Row 2: 7D / 30D / ALL buttons, aligned to the end
            Spacer(Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The key is what gets stored in selectedRange and passed on to
                    // filterTrendEntries, while the label is only displayed. Clicking the already
                    // selected button writes the same value again.
                    listOf("7d" to "7D", "30d" to "30D", "all" to "ALL").forEach { (key, label) ->
                        val isSelected = selectedRange == key
                        // Read inside the loop, but the result is the same for all three buttons
                        // in one composition.
                        val colors = LocalDashboardColors.current
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isSelected) Color(0xFF2563EB) else colors.innerSurface)
                                .border(0.5.dp, if (isSelected) Color(0xFF60A5FA) else colors.innerBorder, RoundedCornerShape(4.dp))
                                .clickable { selectedRange = key }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        } else {
            // Wide layout: one SpaceBetween row with the rating on the left, the buttons in the
            // middle and the change on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: Driver Rating
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "CURRENT: ${stats.preciseDr} PTS",
                        color = drColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "($drClass)",
                        color = Color.LightGray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Center: 7D, 30D, ALL Buttons
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    listOf("7d" to "7D", "30d" to "30D", "all" to "ALL").forEach { (key, label) ->
                        val isSelected = selectedRange == key
                        val colors = LocalDashboardColors.current
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isSelected) Color(0xFF2563EB) else colors.innerSurface)
                                .border(0.5.dp, if (isSelected) Color(0xFF60A5FA) else colors.innerBorder, RoundedCornerShape(4.dp))
                                .clickable { selectedRange = key }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Right: Rating Change
                if (chartData.size >= 2) {
                    val firstDr = chartData.first().second
                    val lastDr = chartData.last().second
                    val diff = lastDr - firstDr
                    val diffColor = if (diff >= 0) Color(0xFF10B981) else Color(0xFFEF4444)
                    val sign = if (diff > 0) "+" else ""
                    Text(
                        text = "Range: $sign$diff",
                        color = diffColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Keeps a third child in the SpaceBetween row when there is no change text, so
                    // the buttons stay between the two ends instead of being pushed to the right
                    // edge.
                    Spacer(Modifier.width(1.dp))
                }
            }
        }
        
        Spacer(Modifier.height(2.dp))
        
        // weight(1f) gives the chart all the height left after the header, the spacers and the
        // axis-label row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 2.dp, vertical = 2.dp)
        ) {
            TrendLineCanvas(
                data = chartData,
                modifier = Modifier.fillMaxSize(),
                isPureBlack = isPureBlack
            )
        }
        
        // X-axis labels (first / last entry)
        if (chartData.isNotEmpty()) {
            // Only the first and last entry labels are shown. With a single entry, both sides show
            // the same text.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = chartData.first().first,
                    color = Color.Gray,
                    fontSize = 16.sp
                )
                Text(
                    text = chartData.last().first,
                    color = Color.Gray,
                    fontSize = 16.sp
                )
            }
        }
    }
}

/**
 * Draws the series on a canvas: a padded value scale, dashed tier lines inside that scale, a
 * smoothed curve with a gradient fill, labelled pills for chosen points and a callout for a tapped
 * point. The tap handler repeats the draw's padding and scale constants to find the point under
 * the finger. The result goes into selectedIndex, which the draw block reads on the next frame.
 */
@Composable
private fun TrendLineCanvas(
    data: List<Pair<String, Int>>,
    modifier: Modifier = Modifier,
    isPureBlack: Boolean
) {
    val textMeasurer = rememberTextMeasurer()
    // The paths are kept across redraws to avoid allocating new ones. Each draw must therefore
    // reset them before rebuilding.
    val strokePath = remember { Path() }
    val fillPath = remember { Path() }

    val tierDashEffect = remember {
        PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
    }
    val pointDashEffect = remember {
        PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    }

    // Not keyed on data, so a selection survives a range change. The draw block checks the index
    // against the current point list before using it.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }

    Canvas(
        modifier = modifier
            .pointerInput(data) {
                detectTapGestures { tapOffset ->
                    if (data.isEmpty()) return@detectTapGestures
                    val w = size.width.toFloat()
                    val h = size.height.toFloat()
                    // The 16px padding here must match padX and padY in the draw block, or taps
                    // will hit the wrong point.
                    val chartW = (w - 16f * 2).coerceAtLeast(1f)
                    val xFrac = (tapOffset.x - 16f) / chartW
                    // Maps the tap's x to the nearest evenly spaced index. With 5 entries and
                    // chartW 400, a tap at x=166 gives xFrac 0.375, then 1.5, which rounds to
                    // index 2. With one entry the multiplier is 0, so any x selects index 0.
                    val idx = (xFrac * (data.size - 1)).roundToInt().coerceIn(0, data.size - 1)
                    // Only select if the tap is vertically close to the point
                    val chartH = (h - 16f * 2).coerceAtLeast(1f)
                    val yMin = data.minOf { it.second }
                    val yMax = data.maxOf { it.second }
                    val span = maxOf(1, yMax - yMin)
                    // Same vertical padding rule as the draw block: 22% of the span, but never
                    // less than 300. This keeps pointY equal to the drawn dot's y.
                    val vPad = maxOf((span * 0.22f).toInt(), 300)
                    val yRange = (yMax + vPad) - maxOf(0, yMin - vPad)
                    val yFrac = (data[idx].second - maxOf(0, yMin - vPad)).toFloat() / yRange.toFloat()
                    val pointY = 16f + chartH * (1f - yFrac.coerceIn(0f, 1f))
                    // Only a tap within 40px vertically of the chosen point selects it. Any other
                    // tap clears the selection.
                    if (abs(tapOffset.y - pointY) < 40f) {
                        selectedIndex = idx
                    } else {
                        selectedIndex = null
                    }
                }
            }
    ) {
        // With no data, nothing is drawn, not even the tier lines.
        if (data.isEmpty()) return@Canvas

        val w = size.width
        val h = size.height
        val padX = 16f
        val padY = 16f
        val chartW = (w - padX * 2).coerceAtLeast(1f)
        val chartH = (h - padY * 2).coerceAtLeast(1f)

        val values = data.map { it.second }
        val rawMin = values.minOrNull() ?: 0
        val rawMax = values.maxOrNull() ?: 1000

        // Fixed tier thresholds with their labels. Each one gets a dashed line only if it falls
        // inside the padded visible range.
        val tierGuidelines = listOf(
            4000 to "C",
            10000 to "B",
            30000 to "A",
            50000 to "A+",
            100000 to "S"
        )

        // Padding-based scale for min/max values
        val span = maxOf(1, rawMax - rawMin)
        // Example: values 9800 to 10400 give a span of 600. 22% is 132, so the padding becomes
        // 300, giving a visible range of 9500 to 10700 and a yRange of 1200.
        val vPadding = maxOf((span * 0.22f).toInt(), 300)
        // The lower bound is clamped at zero, so low ratings never produce a negative axis. The
        // top still gets the full padding.
        val yMin = maxOf(0, rawMin - vPadding)
        val yMax = rawMax + vPadding
        val yRange = maxOf(1f, (yMax - yMin).toFloat())

        // Draw tier guidelines within range
        tierGuidelines.forEach { (threshold, label) ->
            if (threshold in yMin..yMax) {
                // Fraction measured from the bottom, then flipped because canvas y grows downward.
                // Using the 9500 to 10700 example, threshold 10000 gives 500/1200 = 0.417. With
                // chartH 200, y = 16 + 200 × 0.583 ≈ 132.7.
                val tierYFrac = (threshold - yMin).toFloat() / yRange
                val y = padY + chartH * (1f - tierYFrac)

                drawLine(
                    color = Color.White.copy(alpha = 0.15f),
                    start = Offset(padX, y),
                    end = Offset(w - padX, y),
                    strokeWidth = 1f,
                    pathEffect = tierDashEffect
                )

                val tierText = "DR $label"
                val tierTextLayout = textMeasurer.measure(
                    text = tierText,
                    style = TextStyle(
                        color = Color.White.copy(alpha = 0.35f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The tier label sits just above its line, clamped so it never starts above y=1
                // when the line is near the top.
                drawText(
                    textLayoutResult = tierTextLayout,
                    topLeft = Offset(padX + 2f, (y - tierTextLayout.size.height - 1f).coerceAtLeast(1f))
                )
            }
        }

        // Calculate points
        val points = if (data.size == 1) {
            // A single entry has no x spread, so its point is centred horizontally.
            val pointYFrac = ((data.first().second - yMin).toFloat() / yRange).coerceIn(0f, 1f)
            val y = padY + chartH * (1f - pointYFrac)
            listOf(Offset(w / 2f, y))
        } else {
            // The x positions are evenly spaced by index, from padX for the first entry to w -
            // padX for the last, regardless of the gaps between the labels.
            data.mapIndexed { idx, pair ->
                val xFrac = idx.toFloat() / (data.size - 1)
                val x = padX + chartW * xFrac
                // Clamping keeps every point inside the padded chart area even if a value falls
                // outside yMin to yMax.
                val yFrac = ((pair.second - yMin).toFloat() / yRange).coerceIn(0f, 1f)
                val y = padY + chartH * (1f - yFrac)
                Offset(x, y)
            }
        }

        // Draw line/path
        if (data.size == 1) {
            val pt = points.first()
            // With one point there is no curve, so a dashed horizontal guide is drawn through it
            // instead.
            drawLine(
                color = Color(0xFF38BDF8).copy(alpha = 0.4f),
                start = Offset(padX, pt.y),
                end = Offset(w - padX, pt.y),
                strokeWidth = 1.5f,
                pathEffect = pointDashEffect
            )
        } else {
            // Without this reset the remembered path would keep the segments from previous frames.
            strokePath.reset()
            strokePath.moveTo(points.first().x, points.first().y)
            for (i in 1 until points.size) {
                val prev = points[i - 1]
                val curr = points[i]
                val midX = (prev.x + curr.x) / 2f
                // Both control points sit at the horizontal midpoint, at the previous and current
                // heights. Each segment therefore leaves and arrives horizontally and never rises
                // above or dips below its two end values.
                strokePath.cubicTo(midX, prev.y, midX, curr.y, curr.x, curr.y)
            }

            fillPath.reset()
            // The fill reuses the curve, then drops from the last point to the bottom of the chart
            // area, runs back under the first point and closes to form the area beneath the line.
            fillPath.addPath(strokePath)
            fillPath.lineTo(points.last().x, h - padY)
            fillPath.lineTo(points.first().x, h - padY)
            fillPath.close()

            // The gradient runs from the top of the chart area to its bottom, so the fill fades
            // out toward the baseline.
            drawPath(
                path = fillPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF38BDF8).copy(alpha = 0.35f),
                        Color(0xFF38BDF8).copy(alpha = 0.05f),
                        Color.Transparent
                    ),
                    startY = padY,
                    endY = h - padY
                )
            )

            drawPath(
                path = strokePath,
                color = Color(0xFF38BDF8),
                style = Stroke(width = 2.2f)
            )
        }

        // Draw small dots at each point
        points.forEach { pt ->
            drawCircle(
                color = Color(0xFF38BDF8).copy(alpha = 0.6f),
                radius = 2.2f,
                center = pt
            )
        }

        // Labels with smart collision avoidance
        val minIdx = values.indices.minByOrNull { values[it] } ?: 0
        // minByOrNull and maxByOrNull return the first index holding the extreme value. If all
        // values are equal, both are 0.
        val maxIdx = values.indices.maxByOrNull { values[it] } ?: 0
        val lastIdx = points.size - 1

        // mutableSetOf keeps insertion order, so this order is also the draw order: later pills
        // paint over earlier ones.
        val labeledIndices = mutableSetOf<Int>()
        if (lastIdx >= 0) labeledIndices.add(lastIdx)
        // The maximum gets its own label unless it is the last or the first point. The minimum is
        // also skipped when it shares the maximum's index.
        if (maxIdx != lastIdx && maxIdx != 0 && maxIdx in points.indices) labeledIndices.add(maxIdx)
        if (minIdx != lastIdx && minIdx != 0 && minIdx != maxIdx && minIdx in points.indices) labeledIndices.add(minIdx)
        
        // The first point is labelled only for series of at least four points, and only when none
        // of last, max or min already sits at index 0.
        if (lastIdx != 0 && maxIdx != 0 && minIdx != 0 && points.size >= 4) {
             labeledIndices.add(0)
        }

        // For 2 to 6 points, any further point at least 60px horizontally from every labelled
        // point is labelled as well. Points already in the set fail this test against themselves.
        if (points.size in 2..6) {
            points.indices.forEach { idx ->
                val isFarEnough = labeledIndices.none { existing ->
                    kotlin.math.abs(points[existing].x - points[idx].x) < 60f
                }
                if (isFarEnough) {
                    labeledIndices.add(idx)
                }
            }
        }

        // Each labelled point gets a halo, a white centre dot and a value pill.
        labeledIndices.forEach { idx ->
            if (idx !in points.indices || idx !in values.indices) return@forEach
            val pt = points[idx]
            val value = values[idx]
            val isLast = idx == lastIdx
            // When the minimum and maximum share an index, neither the max nor the min colour is
            // used.
            val isMax = idx == maxIdx && maxIdx != minIdx
            val isMin = idx == minIdx && minIdx != maxIdx

            // Color palette
            val (labelColor, pillBorderColor, dotColor) = when {
                // The branch order sets priority: the last point keeps its own colour even when it
                // is also the maximum or minimum.
                isLast -> Triple(Color(0xFF38BDF8), Color(0xFF38BDF8), Color(0xFF38BDF8))
                isMax -> Triple(Color(0xFF34D399), Color(0xFF10B981).copy(alpha = 0.7f), Color(0xFF34D399))
                isMin -> Triple(Color(0xFFFBBF24), Color(0xFFF59E0B).copy(alpha = 0.7f), Color(0xFFFBBF24))
                else -> Triple(Color(0xFFCBD5E1), Color(0x44FFFFFF), Color(0xFF94A3B8))
            }

            // The last point gets a larger halo and centre dot than the other labelled points.
            drawCircle(dotColor.copy(alpha = 0.35f), radius = if (isLast) 8f else 5.5f, center = pt)
            drawCircle(Color.White, radius = if (isLast) 4f else 3f, center = pt)

            val text = formatDrNumber(value)
            val textLayout = textMeasurer.measure(
                text = text,
                style = TextStyle(
                    color = labelColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            val pillPadH = 6f
            val pillPadV = 2f
            // The pill wraps the measured text with 6px of horizontal and 2px of vertical padding.
            val pillW = textLayout.size.width + pillPadH * 2
            val pillH = textLayout.size.height + pillPadV * 2

            // Position label above or below point based on vertical space
            val isTopHalf = pt.y < h * 0.38f
            // Points in the top 38% of the canvas get their pill 8px below the dot, and all others
            // get it 8px above. Both positions are clamped to stay inside the canvas.
            val pillY = if (isTopHalf) {
                (pt.y + 8f).coerceAtMost(h - pillH - 2f)
            } else {
                (pt.y - pillH - 8f).coerceAtLeast(2f)
            }
            // The pill is centred on the point horizontally and clamped to a 2px margin at each
            // edge.
            val pillX = (pt.x - pillW / 2f).coerceIn(2f, w - pillW - 2f)

            // The background colour depends on isPureBlack. The border colour comes from the
            // palette chosen above.
            val pillBg = if (isPureBlack) Color(0xE6000000) else Color(0xCC0F172A)
            drawRoundRect(
                color = pillBg,
                topLeft = Offset(pillX, pillY),
                size = Size(pillW, pillH),
                cornerRadius = CornerRadius(5f)
            )
            drawRoundRect(
                color = pillBorderColor,
                topLeft = Offset(pillX, pillY),
                size = Size(pillW, pillH),
                cornerRadius = CornerRadius(5f),
                style = Stroke(width = 1f)
            )

            drawText(
                textLayoutResult = textLayout,
                topLeft = Offset(pillX + pillPadH, pillY + pillPadV)
            )
        }

        // Draw callout for selected point
        val selIdx = selectedIndex
        // Guards against a selection left over from a longer series after the data changed.
        if (selIdx != null && selIdx in points.indices && selIdx in data.indices) {
            val selPt = points[selIdx]
            val selEntry = data[selIdx]

            // Vertical crosshair
            drawLine(
                color = Color(0xFF38BDF8).copy(alpha = 0.5f),
                start = Offset(selPt.x, padY),
                end = Offset(selPt.x, h - padY),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f)
            )

            // Highlight dot
            drawCircle(Color(0xFF38BDF8).copy(alpha = 0.4f), radius = 8f, center = selPt)
            drawCircle(Color.White, radius = 4f, center = selPt)

            // Callout label
            val label = "${selEntry.first}: ${formatDrNumber(selEntry.second)} PTS"
            // The callout shows the entry's text and its formatted value, in a larger and heavier
            // style than the point pills.
            val labelLayout = textMeasurer.measure(
                text = label,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            )

            val labelPadH = 8f
            val labelPadV = 4f
            val labelW = labelLayout.size.width + labelPadH * 2
            val labelH = labelLayout.size.height + labelPadV * 2

            val labelX = (selPt.x - labelW / 2f).coerceIn(4f, w - labelW - 4f)
            // Uses a 45% threshold and a 12px gap, unlike the 38% and 8px used for the pills, to
            // decide whether the callout goes below or above the selected point.
            val labelY = if (selPt.y < h * 0.45f) {
                (selPt.y + 12f).coerceAtMost(h - labelH - 2f)
            } else {
                (selPt.y - labelH - 12f).coerceAtLeast(2f)
            }

            val calloutBg = if (isPureBlack) Color(0xF2000000) else Color(0xF20F172A)
            drawRoundRect(
                color = calloutBg,
                topLeft = Offset(labelX, labelY),
                size = Size(labelW, labelH),
                cornerRadius = CornerRadius(6f)
            )
            drawRoundRect(
                color = Color(0xFF38BDF8),
                topLeft = Offset(labelX, labelY),
                size = Size(labelW, labelH),
                cornerRadius = CornerRadius(6f),
                style = Stroke(width = 1.2f)
            )

            // The callout is drawn last, so it appears on top of the curve, the dots and every
            // value pill.
            drawText(
                textLayoutResult = labelLayout,
                topLeft = Offset(labelX + labelPadH, labelY + labelPadV)
            )
        }
    }
}

/**
 * Sorts entries by date. Among entries with the same date, those whose entry_type is "FIRST" come
 * before all others, and the stable sort keeps the input order within each group.
 */
private fun List<SonyAuthService.StatEntry>.sortTrendEntriesForDisplay(): List<SonyAuthService.StatEntry> =
    sortedWith(compareBy<SonyAuthService.StatEntry> { it.date }
        .thenBy { if (it.entry_type == "FIRST") 0 else 1 })
