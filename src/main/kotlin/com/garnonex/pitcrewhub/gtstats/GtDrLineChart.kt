/*
 * Draws a card that plots a driver's rating points over time and lets the user copy, export or
 * share them. The input list is first normalized against the live rating, and the normalized list
 * is the one used for the plot, the hover lookup and the copy and image actions. Each entry is
 * turned into a points value, and a padded vertical range is built around the lowest and highest
 * values. The range buttons only report clicks upward, so the caller owns the selected range and
 * the data. A pointer loop writes the hovered index and offset into state, and the tooltip overlay
 * reads that state on the next composition. Below the chart, a tier table and when-based helpers
 * map a rating index from 1 to 7 to point bounds and tier names, and a formatter groups digits
 * with commas.
 */
package com.garnonex.pitcrewhub.gtstats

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.Pair
import kotlin.collections.listOf
import kotlin.math.abs

/**
 * Composable for the trend card; selectedRange is only compared against the five range keys to
 * choose a highlight, and a null onShareDiscord simply leaves out the DISCORD button.
 */
@Composable
fun GtDrLineChart(
    data: List<SonyAuthService.StatEntry>,
    measurementSystem: MeasurementSystem,
    selectedRange: String,
    onRangeSelected: (String) -> Unit,
    currentDriverRating: Int? = null,
    currentDrPointRatio: Float? = null,
    driverNickname: String? = "Driver",
    currentSafetyRating: String? = null,
    onShareDiscord: (() -> Unit)? = null
) {
    // Returning early on an empty list means the later data.first(), data.last() and min/max calls
    // never see empty input.
    if (data.isEmpty()) return
    // The last reading follows the live rating, as in the copied table and image.
    val data = remember(data, currentDriverRating, currentDrPointRatio) {
        normalizeDataWithLatest(data, currentDriverRating, currentDrPointRatio)
    }
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // Kept as a MutableState object rather than a delegated var so the same holder can be handed
    // to copyProgressTable and also written by the IMAGE action.
    val copyFeedbackMessage = remember { mutableStateOf<String?>(null) }

    // Pixels per dp; the pointer loop reports canvas positions in pixels, and this converts them
    // to dp for placing the tooltip.
    val density = LocalDensity.current.density
    // Written by the pointer loop and read by the tooltip block; the tooltip appears only while
    // both values are non-null.
    var hoveredIndex by remember { mutableStateOf<Int?>(null) }
    var hoveredOffset by remember { mutableStateOf<Offset?>(null) }
    
    // Extract all points
    val points = data.map { entry ->
        calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio).toFloat()
    }
    
    val minVal = points.minOrNull() ?: 0f
    val maxVal = points.maxOrNull() ?: 10000f
    
    // Add dynamic padding of 15% to focus on fluctuations, clamped at minimum 0
    val padding = if (maxVal == minVal) 1000f else (maxVal - minVal) * 0.15f
    val displayMin = (minVal - padding).coerceAtLeast(0f)
    val displayMax = maxVal + padding
    val range = displayMax - displayMin

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1E293B)
        ),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Title bar + Range selection flex
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "DR POINTS TREND",
                    color = Color.LightGray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // Custom interactive segmented button row selector
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Copy the progress table, copy the chart image, share to Discord
                    val actions = listOfNotNull(
                        "COPY" to {
                            // The clipboard work runs in a coroutine bound to this composition's
                            // scope, so it is cancelled if the card leaves the composition.
                            coroutineScope.launch {
                                copyProgressTable(
                                    data, driverNickname, currentDriverRating, currentDrPointRatio,
                                    currentSafetyRating, selectedRange, measurementSystem, clipboardManager,
                                    copyFeedbackMessage
                                )
                            }
                            // Ending with Unit makes the lambda return Unit rather than the Job
                            // from launch, so every pair's second value has the same () -> Unit
                            // type as onShareDiscord.
                            Unit
                        },
                        "IMAGE" to {
                            coroutineScope.launch {
                                val png = DrChartImageExporter.exportChartToPng(
                                    data, driverNickname ?: "Driver", currentDriverRating, currentDrPointRatio,
                                    currentSafetyRating, selectedRange, measurementSystem
                                )
                                // Short-circuiting means a null PNG skips the clipboard call and
                                // the user sees "Copy unavailable".
                                val copied = png != null && DrChartImageExporter.copyImageToClipboard(png)
                                copyFeedbackMessage.value = if (copied) "Chart image copied!" else "Copy unavailable"
                                // The message stays for 3.5 seconds and is then cleared by the
                                // same coroutine.
                                delay(3500)
                                copyFeedbackMessage.value = null
                            }
                            Unit
                        },
                        onShareDiscord?.let { "DISCORD" to it }
                    )
                    actions.forEach { (label, onClick) ->
                        Box(
                            modifier = Modifier
                                .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x4438BDF8), RoundedCornerShape(6.dp))
                                .clickable { onClick() }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(text = label, color = Color(0xFF38BDF8), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The first value of each pair is sent to onRangeSelected and compared with
                    // selectedRange, and the second value is the button text. A selectedRange that
                    // matches none of these keys leaves every button unhighlighted.
                    val ranges = listOf("30d" to "30D", "90d" to "90D", "180d" to "180D", "365d" to "365D", "all" to "ALL")
                    ranges.forEach { (rangeVal, label) ->
                        val isSelected = selectedRange == rangeVal
                        Box(
                            modifier = Modifier
                                .background(
                                    if (isSelected) Color(0xFF3B82F6) else Color(0xFF0F172A),
                                    RoundedCornerShape(6.dp)
                                )
                                .border(
                                    1.dp,
                                    if (isSelected) Color(0xFF60A5FA) else Color(0xFF334155),
                                    RoundedCornerShape(6.dp)
                                )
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

            // Shown only while a copy action has set a message, just under the header row.
            copyFeedbackMessage.value?.let {
                Text(text = it, color = Color(0xFF10B981), fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Fixed 150 dp height; boxWidth and boxHeight are read as plain dp numbers so the
            // tooltip can be clamped inside the plot.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
            ) {
                val boxWidth = this.maxWidth.value
                val boxHeight = this.maxHeight.value

                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(data) {
                            awaitPointerEventScope {
                                // Handles each pointer event until the input scope is cancelled;
                                // an Exit event, or an event with no position, clears both hover
                                // values and waits for the next event.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val position = event.changes.firstOrNull()?.position
                                    if (event.type == PointerEventType.Exit || position == null) {
                                        hoveredIndex = null
                                        hoveredOffset = null
                                        continue
                                    }
                                    val width = size.width.toFloat()
                                    val height = size.height.toFloat()
                                    // Snap the pointer to the nearest data point
                                    val index = if (data.size <= 1) 0
                                    else (position.x / (width / (data.size - 1))).roundToInt().coerceIn(0, data.size - 1)
                                    val entry = data[index]
                                    val drVal = calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio)
                                    // These formulas repeat the drawing math below, so the tooltip
                                    // anchors on the drawn dot; a single point sits at the centre,
                                    // as it is drawn.
                                    val x = if (data.size <= 1) width / 2f else index * (width / (data.size - 1))
                                    val y = if (data.size <= 1) height / 2f
                                    else height - (drVal - displayMin) / range * height
                                    hoveredIndex = index
                                    hoveredOffset = Offset(x, y)
                                }
                            }
                        }
                ) {
                    val width = size.width
                    val height = size.height

                    // Draw minimalist horizontal grid lines
                    val gridLinesCount = 3
                    // The loop runs over 0..3 inclusive, drawing four lines at 0, one third, two
                    // thirds and the full height, so both the top and bottom edges get a line.
                    for (i in 0..gridLinesCount) {
                        val y = height * i / gridLinesCount
                        drawLine(
                            color = Color(0x11FFFFFF),
                            start = Offset(0f, y),
                            end = Offset(width, y),
                            strokeWidth = 1f
                        )
                    }

                    // The single-point case is handled separately because stepX divides by
                    // data.size - 1, which would be zero.
                    if (data.size <= 1) {
                        // Single data point - render a prominent, highlighted dot
                        val cx = width / 2f
                        val cy = height / 2f
                        
                        // Outer ring
                        drawCircle(
                            color = Color(0xFF60A5FA),
                            radius = 8f,
                            center = Offset(cx, cy)
                        )
                        // Inner solid fill center
                        drawCircle(
                            color = Color(0xFF1E293B),
                            radius = 3.5f,
                            center = Offset(cx, cy)
                        )
                    } else {
                        val stepX = width / (data.size - 1)
                        val path = Path()
                        val hollowPoints = mutableListOf<Offset>()

                        data.forEachIndexed { index, entry ->
                            val drVal = calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio).toFloat()
                            val x = index * stepX
                            // yNorm is 0 at displayMin and 1 at displayMax, and subtracting from
                            // height flips it because canvas y grows downward. Example: 4000 in
                            // the 2700 to 5300 range gives 0.5, which places the point halfway
                            // down the plot.
                            val yNorm = (drVal - displayMin) / range
                            val y = height - (yNorm * height)

                            // Positions are collected during the path pass so the dots can be
                            // drawn after the line and sit on top of it.
                            hollowPoints.add(Offset(x, y))

                            if (index == 0) {
                                path.moveTo(x, y)
                            } else {
                                path.lineTo(x, y)
                            }
                        }

                        // Draw thick line connecting hollow datapoints
                        drawPath(
                            path = path,
                            color = Color(0xFF3B82F6),
                            style = Stroke(width = 4f, cap = StrokeCap.Round)
                        )

                        // Render hollow dot nodes
                        hollowPoints.forEach { pt ->
                            // Outer hollow rim
                            drawCircle(
                                color = Color(0xFF60A5FA),
                                radius = 6f,
                                center = pt
                            )
                            
                            // Inner background color to create a hole
                            drawCircle(
                                color = Color(0xFF1E293B),
                                radius = 2.5f,
                                center = pt
                            )
                        }
                    }
                }

                // Render hover tooltip box
                if (hoveredIndex != null && hoveredOffset != null) {
                    // getOrNull skips the tooltip if a stored index no longer fits a shorter list.
                    val targetEntry = data.getOrNull(hoveredIndex!!)
                    if (targetEntry != null) {
                        val drVal = calculatePreciseDr(targetEntry.driver_rating, targetEntry.dr_point_ratio)
                        val formattedDate = SettingsManager.formatDate(targetEntry.date, measurementSystem)
                        // Entries tagged FIRST or LAST get a Start or Latest suffix after the
                        // formatted date; any other tag shows the plain date.
                        val displayDate = when (targetEntry.entry_type) {
                            "FIRST" -> "$formattedDate (Start)"
                            "LAST" -> "$formattedDate (Latest)"
                            else -> formattedDate
                        }

                        // The pixel offset is converted to dp and shifted 50 left and 55 up, so
                        // the roughly 100 by 45 dp box sits above the dot and is centred on it.
                        // coerceAtLeast(0f) keeps the upper clamp bound from going below zero on a
                        // chart narrower than the box, since coerceIn needs max >= min. Example: a
                        // hover at x = 20 px with density 2 gives 10 - 50 = -40, which clamps to
                        // 0.
                        val tooltipX = (hoveredOffset!!.x / density - 50f).coerceIn(0f, (boxWidth - 100f).coerceAtLeast(0f))
                        val tooltipY = (hoveredOffset!!.y / density - 55f).coerceIn(0f, (boxHeight - 45f).coerceAtLeast(0f))
                        
                        // Composed after the Canvas inside the same BoxWithConstraints, so it is
                        // drawn on top of the plot.
                        Box(
                            modifier = Modifier
                                .offset(x = tooltipX.dp, y = tooltipY.dp)
                                .background(Color(0xE60F172A), RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x663B82F6), RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = displayDate,
                                    color = Color.LightGray,
                                    fontSize = 9.sp
                                )
                                Text(
                                    text = "$drVal pts",
                                    color = Color(0xFF60A5FA),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // X-Axis timeline dates (start and end)
            if (data.size <= 1) {
                val singleDate = data.first().date
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = SettingsManager.formatDate(singleDate, measurementSystem),
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            } else {
                val startDate = data.first().date
                val endDate = data.last().date
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = SettingsManager.formatDate(startDate, measurementSystem),
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                    Text(
                        text = SettingsManager.formatDate(endDate, measurementSystem),
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
/*
 * Maps a rating index from 1 to 7 to its tier's point range, its name and the names of the tiers
 * on either side, and formats point totals with comma grouping. The threshold list pairs each tier
 * from C to S with its starting points and a colour. The when-based helpers hard-code the same
 * boundaries separately, so both must be edited together. Any index outside 1 to 7 falls to each
 * helper's else branch.
 */


// GT7 driving-rating threshold table and the helpers that map a rating to its tier boundaries,
// tier names, and a points string with thousands separators.
val GT7_DR_THRESHOLDS: List<DrThresholdInfo> = listOf(
    DrThresholdInfo("DR C", 4000, Color(0xFF38BDF8)),
    DrThresholdInfo("DR B", 10000, Color(0xFF60A5FA)),
    DrThresholdInfo("DR A", 30000, Color(0xFFF59E0B)),
    DrThresholdInfo("DR A+", 50000, Color(0xFFA855F7)),
    DrThresholdInfo("DR S", 100000, Color(0xFFEC4899))
)

/**
 * Returns the lower and upper point bounds, so 4 gives (10000, 30000). Indexes 1 and 2 share (0,
 * 4000), and unknown indexes get the rating-4 range.
 */
fun getTierBoundaries(rating: Int): Pair<Int, Int> {
    // Each bound pair matches a tier's starting points in GT7_DR_THRESHOLDS, except rating 7,
    // whose upper bound of 150000 has no entry there.
    return when (rating) {
        1 -> Pair(0, 4000)      // DR E
        2 -> Pair(0, 4000)      // DR D
        3 -> Pair(4000, 10000)  // DR C
        4 -> Pair(10000, 30000) // DR B
        5 -> Pair(30000, 50000) // DR A
        6 -> Pair(50000, 100000)// DR A+
        7 -> Pair(100000, 150000)// DR S
        else -> Pair(10000, 30000)
    }
}

/**
 * Unknown indexes get a bare "DR" with no letter.
 */
fun getTierName(rating: Int): String {
    return when (rating) {
        1 -> "DR E"
        2 -> "DR D"
        3 -> "DR C"
        4 -> "DR B"
        5 -> "DR A"
        6 -> "DR A+"
        7 -> "DR S"
        else -> "DR"
    }
}

/**
 * Rating 7 and unknown indexes report "Max Rank".
 */
fun getNextTierName(rating: Int): String {
    // For ratings 1 to 6, this gives the same name that getTierName returns for rating + 1.
    return when (rating) {
        1 -> "DR D"
        2 -> "DR C"
        3 -> "DR B"
        4 -> "DR A"
        5 -> "DR A+"
        6 -> "DR S"
        else -> "Max Rank"
    }
}

/**
 * Rating 1 and unknown indexes also give "DR E", since no tier lies below it.
 */
fun getPrevTierName(rating: Int): String {
    // For ratings 2 to 7, this gives the same name that getTierName returns for rating - 1.
    return when (rating) {
        2 -> "DR E"
        3 -> "DR D"
        4 -> "DR C"
        5 -> "DR B"
        6 -> "DR A"
        7 -> "DR A+"
        else -> "DR E"
    }
}

/**
 * The sign is split off first, so only the digits are grouped and the minus sign is added back at
 * the end.
 */
fun formatPointsNumber(value: Int): String {
    val isNegative = value < 0
    val absoluteValue = abs(value)
    val dummyString = absoluteValue.toString()
    val sb = StringBuilder()
    var count = 0
    // Walk the digits from the right, inserting a comma after every third one
    for (i in dummyString.length - 1 downTo 0) {
        sb.append(dummyString[i])
        count++
        if (count % 3 == 0 && i > 0) {
            sb.append(',')
        }
    }
    val formatted = sb.reverse().toString()
    return if (isNegative) "-$formatted" else formatted
}
