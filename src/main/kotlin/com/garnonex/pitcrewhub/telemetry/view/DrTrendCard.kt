/*
 * Renders a Driver Rating trend card and prepares the data it plots. DrTrendCard holds the
 * selected range and a looping rotation, then hands them to a dashboard card. The card's header
 * row shows a cache-source badge and a refresh icon that calls state.refresh(). Its body is laid
 * out inside a constraints box. filterTrendEntries sorts history entries, keeps those in a 7-day,
 * 30-day or all-time window and may append today's value, producing label/value pairs.
 * TrendLineCanvas draws such pairs as a smoothed line with tier guides, a grid, point labels and
 * touch selection, and formatDrNumber formats its axis values.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.gtstats.GtSportCacheManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState

/**
 * Passed as the card's description text. The tier cutoffs it lists repeat the tierThresholds map
 * in TrendLineCanvas, so a change to one needs the same change in the other.
 */
private const val DR_TREND_INFO = "Plots your Gran Turismo 7 Sport Mode Driver Rating (DR) history over time:\n\n\u2022 Trend Curve: Smooth progression spline curve with gradient area fill under the line.\n\u2022 Data Point Labels: Displays rating values at key milestones (Start, Low, Peak, and Current) with interactive touch inspection.\n\u2022 Tier Threshold Guidelines: Horizontal dashed reference markers indicating DR tier boundaries:\n  - DR C: 4,000 pts\n  - DR B: 10,000 pts\n  - DR A: 30,000 pts\n  - DR A+: 50,000 pts\n  - DR S: 100,000 pts\n\u2022 Range Filters: Toggle between 7 Days (7D), 30 Days (30D), and All Time (ALL) to analyze recent form vs. lifetime progression.\n\u2022 Range Delta: Displays net points gained or lost across the selected timeframe.\n\u2022 Sync & Refresh: Synchronized with the DR Status card. Refreshing queries fresh historical points from Sony or Pit Crew Server.\n\u2022 Streaming Mode: Fully compatible with pure black OBS overlays."

/** The trend line's red, the app's accent red. */
internal val DrRedPrimary = Color(0xFFEF4444)

/**
 * Entry point for the card. It reads stats from state and passes them, with the pure-black flag,
 * to both content slots. Which DrTrendCardContent overload runs is chosen by receiver scope: the
 * RowScope one fills the title trailing slot and the ColumnScope one fills the standalone slot.
 */
@Composable
fun DrTrendCard(
    modifier: Modifier = Modifier,
    state: DrTelemetryCardState
) {
    val stats = state.stats
    // The range key starts as "30d". It is remembered here so it survives recomposition of the
    // body that reads and changes it. The keys filterTrendEntries recognises are "7d" and "30d";
    // any other value means all history.
    val selectedRange = remember { mutableStateOf("30d") }
    val isPureBlack = LocalPureBlackBackground.current
    
    // Runs for as long as the card is composed, taking 800 ms per full turn with linear easing.
    // The header reads the angle only while a refresh is in progress and draws the icon unrotated
    // otherwise.
    val infiniteTransition = rememberInfiniteTransition()
    val rotation = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    DashboardCard(
        modifier = modifier,
        title = "DR Trend",
        description = DR_TREND_INFO,
        titleTrailingContent = { DrTrendCardContent(stats, isPureBlack, state, rotation) },
        standaloneContent = { DrTrendCardContent(stats, selectedRange, isPureBlack) }
    )
}

/**
 * Plots label/value pairs in pixel space with fixed paddings. Selection state and both paths live
 * across frames, and the gesture handler mirrors the horizontal layout used when drawing.
 */
@Composable
private fun TrendLineCanvas(
    data: List<Pair<String, Int>>,
    modifier: Modifier = Modifier,
    isPureBlack: Boolean = false
) {
    val textMeasurer = rememberTextMeasurer()
    // Keyed on data, so a new list drops any old selection instead of pointing at a stale index.
    val selectedIndex = remember(data) { mutableStateOf<Int?>(null) }

    // Pre-allocated paths
    val strokePath = remember { Path() }
    val fillPath = remember { Path() }

    // Remembered, so the dash effects are not rebuilt on every draw. Tier guides use 6-on/6-off
    // dashes and the selection marker uses 6-on/4-off.
    val tierDashEffect = remember { PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f) }
    val pointDashEffect = remember { PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f) }

    // Keyed on data, so the gesture loop restarts with the current list. With no points it
    // installs no handler at all.
    val gestureInputModifier = modifier.pointerInput(data) {
        if (data.isEmpty()) return@pointerInput
        awaitEachGesture {
            val down = awaitFirstDown()
            val width = size.width.toFloat()
            if (width <= 0) {
                selectedIndex.value = null
                return@awaitEachGesture
            }

            // These paddings must equal the ones used in onDraw; otherwise a touch maps to a
            // different point than the one drawn under the finger.
            val paddingLeft = 70f
            val paddingRight = 24f

            val w = width - paddingLeft - paddingRight

            // Rebuilds every point's x with the same formula as getX and picks the nearest one. A
            // touch more than 120 px from every point leaves the previous selection unchanged
            // rather than clearing it.
            fun findClosestIndex(offset: Offset) {
                val touchX = offset.x
                val nodes = data.mapIndexed { index, _ ->
                    val guide = paddingLeft + ((index.toFloat() / (data.size - 1).coerceAtLeast(1).toFloat()) * w)
                    index to guide
                }
                val closest = nodes.minByOrNull { kotlin.math.abs(it.second - touchX) }
                if (closest != null && kotlin.math.abs(closest.second - touchX) < 120f) {
                    selectedIndex.value = closest.first
                }
            }

            findClosestIndex(down.position)
            down.consume()

            // Tracks drags until every pointer is up and consumes each pressed change. Nothing
            // clears the selection on release, so the marker stays until the next touch or a new
            // data list.
            do {
                val event = awaitPointerEvent()
                event.changes.forEach { change ->
                    if (change.pressed) {
                        findClosestIndex(change.position)
                        change.consume()
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }

    Canvas(
        modifier = gestureInputModifier,
        onDraw = {
            val width = size.width
            val height = size.height

            if (data.isEmpty()) {
                drawText(
                    textMeasurer = textMeasurer,
                    text = "No trend data yet",
                    topLeft = Offset(16f, height / 2f - 16f),
                    style = TextStyle(color = Color.Gray, fontSize = 13.sp)
                )
                // Skips the axes and the curve entirely, so the code below can index points[0]
                // safely.
                return@Canvas
            }

            val points = data.map { it.second }
            val maxRawValue = points.maxOrNull() ?: 5000
            val minRawValue = points.minOrNull() ?: 0

            // Visible value range, widened so that nearby tier lines fit
            val visualMin = if (minRawValue > 4000) 4000 else if (minRawValue > 0) 0 else minRawValue
            val visualMax = if (maxRawValue > 11000) maxRawValue + 2000 else 11000

            val paddingLeft = 70f
            val paddingRight = 24f
            val paddingTop = 36f
            val paddingBottom = 48f

            val plotWidth = width - paddingLeft - paddingRight
            val plotHeight = height - paddingTop - paddingBottom

            fun getX(i: Int): Float {
                // Spreads points evenly over the plot width by index, not by date. With one point
                // the divisor is coerced to 1, which puts that point at the left edge.
                return paddingLeft + (i.toFloat() / (points.size - 1).coerceAtLeast(1).toFloat()) * plotWidth
            }

            fun getY(value: Int): Float {
                // Clamping keeps values outside the visible range on the plot border.
                val clampedVal = value.coerceIn(visualMin, visualMax)
                // Worked example: with values from 8000 to 15000, visualMin is 4000 and visualMax
                // is 17000. A value of 10000 gives a ratio of 6000/13000, about 0.46, which lands
                // about 54% of the plot height below the top padding. The divisor is coerced to 1
                // so equal bounds cannot divide by zero.
                val ratio = (clampedVal - visualMin).toFloat() / (visualMax - visualMin).coerceAtLeast(1).toFloat()
                return paddingTop + (plotHeight * (1f - ratio))
            }

            // DR tier cutoffs
            val tierThresholds = mapOf(
                4000 to "C",
                10000 to "B",
                30000 to "A",
                50000 to "A+",
                100000 to "S"
            )

            // Draw dashed tier guidelines when in range
            tierThresholds.forEach { (threshold, label) ->
                if (threshold in (visualMin + 1) until visualMax) {
                    // Only tiers strictly inside the visible range are drawn. For 4000 to 17000
                    // that is B at 10000 alone, because 4000 sits on the lower bound and is
                    // excluded.
                    val yPos = getY(threshold)
                    // Dashed horizontal line
                    drawLine(
                        color = Color(0xFFEF5350).copy(alpha = 0.5f),
                        start = Offset(paddingLeft, yPos),
                        end = Offset(paddingLeft + plotWidth, yPos),
                        strokeWidth = 1.5f,
                        pathEffect = tierDashEffect
                    )
                    // Label above the left end of the dashed line
                    drawText(
                        textMeasurer = textMeasurer,
                        text = "DR $label",
                        topLeft = Offset(paddingLeft + 4f, yPos - 15f),
                        style = TextStyle(
                            color = Color(0xFFEF5350).copy(alpha = 0.85f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Draw grid and axes labels
            val steps = 3
            for (i in 0..steps) {
                // Four evenly spaced values from visualMin to visualMax, truncated to Int. For
                // 4000 to 17000 they are 4000, 8333, 12666 and 17000.
                val yVal = visualMin + ((visualMax - visualMin).toFloat() * (i.toFloat() / steps.toFloat())).toInt()
                val yPos = getY(yVal)

                // Grid Line
                drawLine(
                    color = Color.DarkGray.copy(alpha = 0.4f),
                    start = Offset(paddingLeft, yPos),
                    end = Offset(paddingLeft + plotWidth, yPos),
                    strokeWidth = 1f
                )

                // Label
                val labelStr = formatDrNumber(yVal)
                // Measured before drawing so the label can be right-aligned 10 px left of the plot
                // and centred on its grid line.
                val labelLayout = textMeasurer.measure(
                    text = labelStr,
                    style = TextStyle(color = Color.LightGray, fontSize = 10.sp)
                )
                drawText(
                    textLayoutResult = labelLayout,
                    topLeft = Offset(paddingLeft - labelLayout.size.width - 10f, yPos - labelLayout.size.height / 2f)
                )
            }

            strokePath.reset()
            strokePath.moveTo(getX(0), getY(points[0]))
            for (i in 1 until points.size) {
                val x = getX(i)
                val y = getY(points[i])
                val prevX = getX(i - 1)
                val prevY = getY(points[i - 1])
                // Both control points sit at the horizontal midpoint, one at the previous height
                // and one at the new height. Each segment therefore leaves and meets points flat
                // and never overshoots vertically past its two values.
                val cx1 = (prevX + x) / 2f
                val cy1 = prevY
                val cx2 = (prevX + x) / 2f
                val cy2 = y
                // The finished stroke path is then copied into fillPath, extended down to the plot
                // bottom and closed back to the start, giving the gradient area under the curve.
                strokePath.cubicTo(cx1, cy1, cx2, cy2, x, y)
            }

            fillPath.reset()
            fillPath.addPath(strokePath)
            fillPath.lineTo(getX(points.size - 1), paddingTop + plotHeight)
            fillPath.lineTo(paddingLeft, paddingTop + plotHeight)
            fillPath.close()

            drawPath(
                path = fillPath,
                brush = Brush.verticalGradient(
                    colors = listOf(DrRedPrimary.copy(alpha = 0.18f), Color.Transparent),
                    startY = paddingTop,
                    endY = paddingTop + plotHeight
                )
            )

            drawPath(
                path = strokePath,
                color = DrRedPrimary,
                style = Stroke(
                    width = 3.5f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // Draw point circles and date labels
            val circleRadius = 5f
            val circleStroke = 2f
            val labelInterval = ceil(points.size.toFloat() / 6f).toInt().coerceAtLeast(1)

            points.forEachIndexed { i, v ->
                val x = getX(i)
                val y = getY(v)

                // Draw vertical dash line on selection
                if (i == selectedIndex.value) {
                    // Drawn before the point so the dashed marker sits behind the circle.
                    drawLine(
                        color = Color.White.copy(alpha = 0.5f),
                        start = Offset(x, paddingTop),
                        end = Offset(x, paddingTop + plotHeight),
                        strokeWidth = 1.5f,
                        pathEffect = pointDashEffect
                    )
                }

                // Draw point
                drawCircle(
                    color = DrRedPrimary,
                    radius = circleRadius,
                    center = Offset(x, y)
                )
                // A small disc in the card's background colour over the red one turns each point
                // into a ring.
                drawCircle(
                    color = if (isPureBlack) Color.Black else Color(0xFF1E1E1E),
                    radius = circleStroke,
                    center = Offset(x, y)
                )

                // When true, the yellow value label shown below replaces any Start, Current, Low
                // or Peak label for this point.
                val isSelected = i == selectedIndex.value

                // Draw X-axis labels (dates)
                if (i % labelInterval == 0 || i == points.size - 1) {
                    // Dates are drawn for every labelInterval-th point and for the last point.
                    // With 20 points the interval is ceil(20/6) = 4, so indexes 0, 4, 8, 12, 16
                    // and 19 get a date.
                    val rawTimestamp = data[i].first
                    // Expects a year-month-day string split by dashes and shows month/day. A
                    // string with fewer than two dashes makes the index access throw, and the
                    // label becomes "-".
                    val shortDate = try {
                        val parsedDateStr = rawTimestamp.take(10)
                        val parts = parsedDateStr.split("-")
                        "${parts[1]}/${parts[2]}"
                    } catch (e: Exception) {
                        "-"
                    }

                    val dateLayout = textMeasurer.measure(
                        text = shortDate,
                        style = TextStyle(color = Color.LightGray, fontSize = 10.sp)
                    )
                    drawText(
                        textLayoutResult = dateLayout,
                        topLeft = Offset(x - dateLayout.size.width / 2f, paddingTop + plotHeight + 16f)
                    )
                }

                // Point label (Start, Current, Low, Peak or the selected value)
                val isLow = i > 0 && i < points.size - 1 && v < points[i - 1] && v < points[i + 1]
                // A strict local low or peak compared with both neighbours. The first and last
                // points never qualify, and equal neighbours give neither.
                val isHigh = i > 0 && i < points.size - 1 && v > points[i - 1] && v > points[i + 1]
                
                if (i == 0 || i == points.size - 1 || isLow || isHigh || isSelected) {
                    // Label precedence is selection, then Start, then Current, then Low, then
                    // Peak.
                    val labelPrefix = when {
                        isSelected -> "💡 $v"
                        i == 0 -> "Start: $v"
                        i == points.size - 1 -> "Current: $v"
                        isLow -> "Low: $v"
                        else -> "Peak: $v"
                    }
                    val labelPaint = textMeasurer.measure(
                        text = labelPrefix,
                        style = TextStyle(
                            color = if (isSelected) Color.Yellow else DrRedPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // The start label is left-aligned and the current label right-aligned, so
                    // neither runs past the plot edges. All other labels are centred on their
                    // point.
                    val labelX = when {
                        i == 0 -> x
                        i == points.size - 1 -> x - labelPaint.size.width
                        else -> x - labelPaint.size.width / 2f
                    }

                    // A low label goes 10 px below its point and every other label sits 6 px above
                    // it, keeping each label off the line around it.
                    val labelY = when {
                        isLow -> y + 10f
                        else -> y - labelPaint.size.height - 6f
                    }

                    drawText(
                        textLayoutResult = labelPaint,
                        topLeft = Offset(labelX, labelY)
                    )
                }
            }
        }
    )
}

/**
 * Inserts only one comma, before the last three digits, so 4000 gives "4,000" and 100000 gives
 * "100,000". Strings of three or fewer characters are returned unchanged.
 */
internal fun formatDrNumber(value: Int): String {
    val str = value.toString()
    return if (str.length > 3) {
        val head = str.substring(0, str.length - 3)
        val tail = str.substring(str.length - 3)
        "$head,$tail"
    } else {
        str
    }
}

// Builds the trend points for the DR card: it sorts the history, filters it to the
// selected range, and adds today's point.
internal fun filterTrendEntries(
    history: List<SonyAuthService.StatEntry>,
    currentPreciseDr: Int,
    range: String
): List<Pair<String, Int>> {
    // Sorts by date string, then by precise rating, so entries sharing a date come out in
    // ascending value order.
    val sortedHistory = history.sortedWith(compareBy({ it.date }, { calculatePreciseDrValue(it.driver_rating, it.dr_point_ratio) }))
    val now = getCurrentTimeMillis()
    val todayStr = getFormattedDateString(now)

    val filteredHistory = when (range) {
        "7d" -> {
            // Long arithmetic is required here. 30 days in milliseconds is 2,592,000,000, which is
            // larger than Int's maximum.
            val week = now - (7L * 24 * 60 * 60 * 1000)
            val weekAgo = getFormattedDateString(week)
            // Compares date strings lexically. This follows calendar order only when both sides
            // use the same zero-padded, year-first format, and entries dated on the cutoff day
            // itself are kept.
            sortedHistory.filter { it.date >= weekAgo }
        }
        "30d" -> {
            val month = now - (30L * 24 * 60 * 60 * 1000)
            val monthAgo = getFormattedDateString(month)
            sortedHistory.filter { it.date >= monthAgo }
        }
        else -> sortedHistory
    }

    val trendEntries = mutableListOf<Pair<String, Int>>()
    filteredHistory.forEach { entry ->
        val value = calculatePreciseDrValue(entry.driver_rating, entry.dr_point_ratio)
        // A date of ten or more characters becomes month/day, taken from characters 5–6 and 8–9.
        // Shorter dates pass through unchanged.
        val label = if (entry.date.length >= 10) {
            entry.date.substring(5, 7) + "/" + entry.date.substring(8, 10)
        } else {
            entry.date
        }
        trendEntries.add(label to value)
    }

    // Today's value is added only when it is positive. Matching is by month/day label, and no
    // point is added when exactly one existing point already holds that value.
    if (currentPreciseDr > 0) {
        val todayLabel = if (todayStr.length >= 10) {
            todayStr.substring(5, 7) + "/" + todayStr.substring(8, 10)
        } else {
            "Today"
        }

        val todayPoints = trendEntries.filter { pair -> pair.first == todayLabel }
        if (todayPoints.isEmpty()) {
            trendEntries.add(todayLabel to currentPreciseDr)
        } else if (todayPoints.size == 1) {
            val existingValue = todayPoints.first().second
            if (existingValue != currentPreciseDr) {
                trendEntries.add(todayLabel to currentPreciseDr)
            }
        } else {
            // With two or more matching points, the last entry is overwritten with today's value
            // instead of adding a third.
            trendEntries[trendEntries.size - 1] = todayLabel to currentPreciseDr
        }
    }

    return trendEntries
}

// Content of the DR trend card's header row: the cache status badge and the refresh control.

@Composable
private fun RowScope.DrTrendCardContent(
    stats: DrTelemetryStats,
    isPureBlack: Boolean,
    state: DrTelemetryCardState,
    rotation: androidx.compose.runtime.State<Float>,
) {
    // Cache tag
    val badgeColors = when (stats.cacheSourceLabel) {
        "Live (Sony)" -> StatusBadgeColors(
            bg = Color(0xFF064E3B).copy(alpha = 0.8f),
            border = Color(0xFF10B981).copy(alpha = 0.5f),
            dot = Color(0xFF34D399),
            text = Color(0xFF6EE7B7)
        )
        "Cloud Synced" -> StatusBadgeColors(
            bg = Color(0xFF0C4A6E).copy(alpha = 0.8f),
            border = Color(0xFF38BDF8).copy(alpha = 0.5f),
            dot = Color(0xFF38BDF8),
            text = Color(0xFFBAE6FD)
        )
        else -> StatusBadgeColors(
            bg = Color(0xFF451A03).copy(alpha = 0.8f),
            border = Color(0xFFF59E0B).copy(alpha = 0.5f),
            dot = Color(0xFFFBBF24),
            text = Color(0xFFFDE68A)
        )
    }

    // Pure-black mode replaces only the badge background. Its border, dot and text keep the source
    // colours chosen above.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isPureBlack) Color.Black else badgeColors.bg)
            .border(0.5.dp, badgeColors.border, RoundedCornerShape(6.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(badgeColors.dot)
            )
            Spacer(modifier = Modifier.width(3.dp))
            // Shortens the full source label. Any label other than the two known ones falls back
            // to the amber "Cache" style.
            val shortSource = when (stats.cacheSourceLabel) {
                "Live (Sony)" -> "Live"
                "Cloud Synced" -> "Cloud"
                else -> "Cache"
            }
            // The age suffix is shown only when a positive cache timestamp exists.
            val age = if (stats.cacheTimestamp > 0) {
                " ${GtSportCacheManager.formatCacheAge(stats.cacheTimestamp)}"
            } else { "" }
            Text("$shortSource$age", color = badgeColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    // The refresh icon after this gap spins with the card's shared rotation while
    // state.isRefreshing is true, and its click handler is disabled during that time.
    Spacer(modifier = Modifier.width(4.dp))

    // Refresh icon
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh DR Trend",
        modifier = Modifier
            .size(14.dp)
            .pointerHoverIcon(PointerIcon.Hand)
            .rotate(if (state.isRefreshing) rotation.value else 0f)
            .clickable(enabled = !state.isRefreshing) { state.refresh() },
        tint = if (state.isRefreshing) Color(0xFF38BDF8) else Color.LightGray.copy(alpha = 0.7f)
    )
}

// Content of the dashboard card: fills the card and lays out the trend body
// within the available constraints.
@Composable
private fun ColumnScope.DrTrendCardContent(
    stats: DrTelemetryStats,
    selectedRange: MutableState<String>,
    isPureBlack: Boolean,
) {
    // Fills the card minus a small padding and gives DrTrendCardBody a constraints scope. The body
    // receives the shared selectedRange, so a range change made there survives recomposition of
    // DrTrendCard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) { DrTrendCardBody(stats, selectedRange, isPureBlack) }
}
