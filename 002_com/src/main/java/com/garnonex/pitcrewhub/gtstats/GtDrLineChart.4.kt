/*
 * Draws an interactive 220 dp line chart of driver-rating history from stat entries, with
 * Gold-style class markers, grid levels and a tooltip for the touched record. Entries are
 * optionally filtered of café-mode records and turned into points via calculatePreciseDr. A shared
 * y-range is derived from those values, and each point is mapped to canvas pixels. A pointer
 * handler writes the touched index and position into remembered state. The Canvas reads that
 * position to draw a crosshair and enlarged node, while a Compose Box over the canvas shows the
 * tooltip, converting the pixel position to dp.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlin.math.roundToInt

// Chart insets in pixels, shared by the drawing and the touch handling
private const val CHART_PADDING_HORIZONTAL = 48f
private const val CHART_PADDING_VERTICAL = 28f

/**
 * Record order in data is treated as chronological: the first entry is labelled BASELINE and the
 * last CURRENT, and x positions follow list index only, not dates.
 */
@Composable
fun GtDrLineChart(
    data: List<SonyAuthService.StatEntry>,
    measurementSystem: MeasurementSystem,
    includeCafe: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Every later step, including the touch snapping and tooltip lookup, indexes into this
    // filtered list, so indices stay aligned with points.
    val effectiveData = if (includeCafe) data else data.filter { !it.is_cafe_mode }
    val textMeasurer: TextMeasurer = rememberTextMeasurer()
    // Pixels per dp, used to turn pointer positions (pixels) into the dp offsets the tooltip Box
    // needs.
    val density = LocalDensity.current.density
    // Interaction states
    var isZoomMode by remember { mutableStateOf(false) }
    // These are declared before the empty-data early return, so the remember calls run on every
    // composition, empty or not.
    var hoveredIndex by remember { mutableStateOf<Int?>(null) }
    var hoveredOffset by remember { mutableStateOf<Offset?>(null) }

    // With no records left after filtering, only a placeholder card is shown and nothing below
    // runs.
    if (effectiveData.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth().height(180.dp).background(Color(0xFF1E1E2E), RoundedCornerShape(12.dp))) {
            Text(
                text = "Insufficient record profile made",
                color = Color.Gray,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        return
    }

    // Extract target metrics
    val currentDr = effectiveData.last().driver_rating
    
    // Calculate precise raw DR
    val activeRatio = effectiveData.last().dr_point_ratio
    // The current tier and its precise value both come from the last record; the tier boundaries
    // below are looked up from the integer driver_rating, while gaps are measured from the precise
    // value.
    val activeDr = calculatePreciseDr(currentDr, activeRatio)

    // Each point keeps its list index, so a point and effectiveData[index] always refer to the
    // same record.
    val points = effectiveData.mapIndexed { index, stat ->
        val drVal = calculatePreciseDr(stat.driver_rating, stat.dr_point_ratio)
        GtDrPoint(drVal, stat.date, stat.entry_type, stat.driver_rating, index)
    }
    
    val drValues = points.map { it.dr }
    val minDataVal = drValues.minOrNull()?.toFloat() ?: 550f
    val maxDataVal = drValues.maxOrNull()?.toFloat() ?: 650f
    
    // Calculate y-axis padding
    val range = (maxDataVal - minDataVal).coerceAtLeast(100f)
    // The span is widened to at least 100 and padded by a quarter on each side. Example: values
    // 540..580 give range 100, so the axis runs 515..605; the lower edge is floored at 0.
    val bufferMin = range * 0.25f
    val displayMin = (minDataVal - bufferMin).coerceAtLeast(0f)
    val displayMax = (maxDataVal + (range * 0.25f))

    // Promotion and safety margins for the current tier
    val activeRating = currentDr
    // The pair is read as (lower bound, upper bound) of the tier containing the current rating.
    val (tierLower, tierUpper) = getTierBoundaries(activeRating)
    val pointsToPromote = (tierUpper - activeDr).coerceAtLeast(0)
    val safetyBuffer = (activeDr - tierLower).coerceAtLeast(0)

    // maxWidth and maxHeight are dp values here, used only to clamp the tooltip inside the chart.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(220.dp)) {
        val boxWidth = maxWidth.value
        val boxHeight = maxHeight.value

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(effectiveData, isZoomMode) {
                    // Keyed on the data and zoom flag, so the handler restarts when either
                    // changes. Only the first pointer of each event is considered.
                    awaitPointerEventScope {
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull() ?: continue
                            if (change.pressed) {
                                // Snap the touch to the nearest data index
                                val spacing = (size.width - 2 * CHART_PADDING_HORIZONTAL) /
                                    (effectiveData.size - 1).coerceAtLeast(1).toFloat()
                                // Example: width 1000 px and 5 records give spacing (1000 - 96) /
                                // 4 = 226; a touch at x = 300 maps to (300 - 48) / 226 ≈ 1.12,
                                // rounded to index 1. Touches outside the plot clamp to the first
                                // or last index.
                                hoveredIndex = ((change.position.x - CHART_PADDING_HORIZONTAL) / spacing)
                                    .roundToInt()
                                    .coerceIn(0, effectiveData.lastIndex)
                                hoveredOffset = change.position
                            } else {
                                // Any event with the pointer no longer pressed clears both values,
                                // which hides the crosshair and tooltip.
                                hoveredIndex = null
                                hoveredOffset = null
                            }
                        }
                    }
                }
        ) {
            val paddingHorizontal = CHART_PADDING_HORIZONTAL
            val paddingVertical = CHART_PADDING_VERTICAL
            // The same pixel insets as the touch handler, so drawn x positions match the snapped
            // indices.
            val usableHeight = size.height - 2 * paddingVertical
            val rangeMin = displayMin
            val rangeMax = displayMax

            val count = points.size
            if (count == 0) return@Canvas
            // A single record would divide by zero, so the divisor is floored at 1; that lone
            // point then sits at the left inset.
            val horizontalSpacing = (size.width - 2 * paddingHorizontal) / (count - 1).coerceAtLeast(1).toFloat()

            // Maps a rating to a pixel y, with higher values drawn higher. Example: range 515..605
            // and usableHeight 544 put 560 at frac 0.5, giving y = 28 + 544 - 272 = 300.
            fun getLabelY(dr: Int): Float {
                val safeRange = rangeMax - rangeMin
                val frac = if (safeRange == 0f) 0.5f else (dr - rangeMin) / safeRange
                return paddingVertical + usableHeight - (frac * usableHeight)
            }

            // Screen positions of the data points
            val plotted = points.mapIndexed { index, point ->
                Offset(paddingHorizontal + index * horizontalSpacing, getLabelY(point.dr))
            }
            // Recomputes the index from the stored offset with the same formula as the handler, so
            // crosshair, enlarged node and tooltip agree on the record.
            val hoveredPointIndex = hoveredOffset?.let {
                ((it.x - paddingHorizontal) / horizontalSpacing).roundToInt().coerceIn(0, count - 1)
            }

            // 1. Draw horizontal reference grid rails & labels
            for (level in listOf(999, 899, 799, 699, 599, 499, 399, 299, 199, 99)) {
                // Only grid levels falling inside the padded axis range get a dashed rail and a
                // label; with 515..605 that is just 599.
                if (level.toFloat() in rangeMin..rangeMax) {
                    val yPos = getLabelY(level)

                    // Dashed dotted horizontal tracking lines
                    drawLine(
                        color = Color(0xFF4A4E69).copy(alpha = 0.25f),
                        start = Offset(paddingHorizontal, yPos),
                        end = Offset(size.width - paddingHorizontal, yPos),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 12f), 0f)
                    )

                    // Level text render boxes
                    val text = "LV $level"
                    val layout = textMeasurer.measure(
                        text = text,
                        style = TextStyle(color = Color(0xFF9A8C98), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // Labels sit in the right inset, 4 px past the plot edge and vertically
                    // centred on their rail.
                    drawText(
                        textLayoutResult = layout,
                        topLeft = Offset(size.width - paddingHorizontal + 4f, yPos - (layout.size.height / 2f))
                    )
                }
            }

            // Hover crosshair vertical guideline (interactive box cursor)
            if (hoveredPointIndex != null) {
                // The guideline extends 6 px beyond the plot's top and bottom edges.
                val hoverPoint = plotted[hoveredPointIndex]
                drawLine(
                    color = Color.White.copy(alpha = 0.5f),
                    start = Offset(hoverPoint.x, paddingVertical - 6f),
                    end = Offset(hoverPoint.x, size.height - paddingVertical + 6f),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f), 0f)
                )
            }

            // 2. Draw Area Gradient and Areas + Vertical Tier Promotion Marker
            if (plotted.isNotEmpty()) {
                // The fill outline starts on the baseline under the first point, rises to it,
                // follows the same curve as the line, then drops to the baseline under the last
                // point before closing.
                val areaPath = Path().apply {
                    moveTo(paddingHorizontal, paddingVertical + usableHeight)
                    lineTo(plotted.first().x, plotted.first().y)
                    for (i in 1 until plotted.size) {
                        val p1 = plotted[i - 1]
                        val p2 = plotted[i]

                        // Crosshair vertical marker indicating Gold promotion transition
                        if (effectiveData[i - 1].driver_rating <= 201 && effectiveData[i].driver_rating in 202..599) {
                            // Drawn at the earlier of the two records while the fill path is still
                            // being built, so it is painted before, and sits beneath, the
                            // translucent gradient fill.
                            drawLine(
                                color = Color(0xFFFBC02D).copy(alpha = 0.8f),
                                start = Offset(p1.x, paddingVertical - 4f),
                                end = Offset(p1.x, paddingVertical + usableHeight + 4f),
                                strokeWidth = 2f,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
                            )
                            // Promoted Rank Text Marker
                            val promoLayout = textMeasurer.measure(
                                text = "GOLD PROMoted",
                                style = TextStyle(color = Color(0xFFFBC02D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            )
                            drawText(
                                textLayoutResult = promoLayout,
                                topLeft = Offset(p1.x - (promoLayout.size.width / 2f), paddingVertical - 18f)
                            )
                        }

                        // Both control points share the midpoint x and take each end's own y,
                        // giving flat tangents at every record. Example: (48, 300) to (274, 200)
                        // uses controls (161, 300) and (161, 200).
                        val controlPoint1 = (p1.x + p2.x) / 2
                        cubicTo(controlPoint1, p1.y, controlPoint1, p2.y, p2.x, p2.y)
                    }
                    // Closing down to the baseline keeps the gradient confined to the area below
                    // the curve.
                    lineTo(plotted.last().x, paddingVertical + usableHeight)
                    close()
                }

                // Fill the area under the curve
                drawPath(
                    path = areaPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF4CAF50).copy(alpha = 0.1f),
                            Color(0xFF4CAF50).copy(alpha = 0.02f)
                        ),
                        startY = paddingVertical,
                        endY = paddingVertical + usableHeight
                    )
                )

                // Draw main connecting curved line
                val mainPath = Path().apply {
                    // Repeats the area path's curve segments without the baseline legs, so the
                    // stroke lines up exactly with the filled edge.
                    moveTo(plotted.first().x, plotted.first().y)
                    for (i in 1 until plotted.size) {
                        val p1 = plotted[i - 1]
                        val p2 = plotted[i]
                        val controlPoint1 = (p1.x + p2.x) / 2
                        cubicTo(controlPoint1, p1.y, controlPoint1, p2.y, p2.x, p2.y)
                    }
                }
                // Stroke width is given in dp and converted, while the chart insets and text
                // offsets are raw pixels.
                drawPath(
                    path = mainPath,
                    color = Color(0xFFAED581),
                    style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // 3. Plot Nodes
            plotted.forEachIndexed { index, point ->
                val isFirst = index == 0
                // With one record the first and latest node coincide; the first-node branch wins,
                // so it gets the square and both BASELINE and CURRENT labels.
                val isLatest = index == plotted.size - 1
                val isHovered = index == hoveredPointIndex
                val classLabel = effectiveData[index].driver_rating

                // Node colors dependent on class promotions
                val nodeBaseColor = when {
                    // Chosen from the integer rating, not the precise value. Example: 700 falls to
                    // the 601 branch (orange); 801 and above are green; anything below 601 is red.
                    classLabel >= 999 -> Color(0xFF4CAF50)
                    classLabel >= 801 -> Color(0xFF4CAF50)
                    classLabel >= 601 -> Color(0xFFFB8C00)
                    else -> Color(0xFFEF5350)
                }

                // Outer stamping shapes for milestones
                if (isFirst) {
                    // The first record is a plain square; the latest is a coloured square on a
                    // white disc; others are ringed dots.
                    drawRect(
                        color = Color(0xFF2196F3),
                        topLeft = Offset(point.x - 3.5f.dp.toPx(), point.y - 3.5f.dp.toPx()),
                        size = androidx.compose.ui.geometry.Size(7f.dp.toPx(), 7f.dp.toPx())
                    )
                } else if (isLatest) {
                    drawCircle(color = Color.White, radius = 6f.dp.toPx(), center = Offset(point.x, point.y))
                    drawRect(
                        color = nodeBaseColor,
                        topLeft = Offset(point.x - 4f.dp.toPx(), point.y - 4f.dp.toPx()),
                        size = androidx.compose.ui.geometry.Size(8f.dp.toPx(), 8f.dp.toPx())
                    )
                } else {
                    // Standard active stand node
                    val nodeRadius = if (isHovered) 5f.dp.toPx() else 3.2f.dp.toPx()
                    // A white disc with a smaller coloured disc at 65% of its radius forms the
                    // ring; the touched node grows from 3.2 to 5 dp.
                    drawCircle(color = Color.White, radius = nodeRadius, center = Offset(point.x, point.y))
                    drawCircle(color = nodeBaseColor, radius = nodeRadius * 0.65f, center = Offset(point.x, point.y))
                }

                // Value numerical text render above dots
                val shouldDrawText = isFirst || isLatest || isHovered || index % 2 == 0
                // Value labels are thinned to even indices, plus the ends and the touched node.
                // Example: five records label indices 0, 2 and 4.
                if (shouldDrawText) {
                    val textLayout = textMeasurer.measure(
                        text = points[index].dr.toString(),
                        style = TextStyle(color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                    )
                    // Centred horizontally and lifted 16 px above the node.
                    drawText(
                        textLayoutResult = textLayout,
                        topLeft = Offset(point.x - (textLayout.size.width / 2f), point.y - 16f)
                    )
                }

                // Custom Markers
                if (isFirst) {
                    // BASELINE and CURRENT captions sit 6 px below their nodes.
                    val bLayout = textMeasurer.measure(
                        text = "BASELINE",
                        style = TextStyle(color = Color(0xFF2196F3), fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    )
                    drawText(
                        textLayoutResult = bLayout,
                        topLeft = Offset(point.x - (bLayout.size.width / 2f), point.y + 6f)
                    )
                }
                if (isLatest) {
                    val cLayout = textMeasurer.measure(
                        text = "CURRENT",
                        style = TextStyle(color = Color(0xFFFBC02D), fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    )
                    drawText(
                        textLayoutResult = cLayout,
                        topLeft = Offset(point.x - (cLayout.size.width / 2f), point.y + 6f)
                    )
                }
            }
        }

        // Tooltip for the hovered record
        if (hoveredIndex != null && hoveredOffset != null) {
            // getOrNull guards against an index that no longer fits the list if the data changed
            // after the touch.
            val pt = effectiveData.getOrNull(hoveredIndex!!)
            if (pt != null) {
                val dr = calculatePreciseDr(pt.driver_rating, pt.dr_point_ratio)

                // The date format follows the chosen measurement system; FIRST and LAST entry
                // types gain a suffix.
                val rawFormattedDate = SettingsManager.formatDate(pt.date, measurementSystem)
                val displayDate = when (pt.entry_type) {
                    "FIRST" -> "$rawFormattedDate (Start)"
                    "LAST" -> "$rawFormattedDate (Latest)"
                    else -> rawFormattedDate
                }

                // Calculate tier gaps
                val bounds = getTierBoundaries(pt.driver_rating)
                // Gaps are relative to the hovered record's own tier: ptpX is the distance up to
                // the upper bound and gX the distance above the lower bound, each floored at 0.
                val pMin = bounds.first
                val limitM = bounds.second
                val ptpX = (limitM - dr).coerceAtLeast(0)
                val gX = (dr - pMin).coerceAtLeast(0)

                // Points gain vs previous record
                val prevPtVal = if (hoveredIndex!! > 0) {
                    // The change is measured against the previous record in the filtered list; the
                    // first record has no previous value and shows no change.
                    val pPrev = effectiveData[hoveredIndex!! - 1]
                    calculatePreciseDr(pPrev.driver_rating, pPrev.dr_point_ratio)
                } else null
                // A zero change is hidden below, as is a missing one; negative changes get no
                // added plus sign and are coloured red.
                val pointsGained = if (prevPtVal != null) dr - prevPtVal else null

                // Keep the tooltip inside the chart bounds
                val tooltipWidthDp = 210f
                val tooltipHeightDp = 78f

                // Placement assumes a 210 × 78 dp box centred on the touch x, kept 8 dp from both
                // side edges. Example: box 360 dp wide and touch at 150 dp gives 150 - 105 = 45,
                // inside 8..142.
                val boxXDp = ((hoveredOffset!!.x / density) - (tooltipWidthDp / 2f)).coerceIn(8f, (boxWidth - tooltipWidthDp - 8f).coerceAtLeast(8f))
                var boxYDp = (hoveredOffset!!.y / density) - tooltipHeightDp - 12f
                // If the box would rise above the top (y under 4 dp), it flips to 12 dp below the
                // touch. Example: touch y 50 dp gives -40, so it moves to 62.
                if (boxYDp < 4f) boxYDp = (hoveredOffset!!.y / density) + 12f
                // The final clamp keeps it between 4 dp from the top and 4 dp from the bottom; 220
                // - 78 - 4 allows at most 138.
                val clampedYDp = boxYDp.coerceIn(4f, (boxHeight - tooltipHeightDp - 4f).coerceAtLeast(4f))

                // Its actual width follows the content within 160..240 dp, so the 210 dp used for
                // placement is an estimate.
                Box(
                    modifier = Modifier
                        .offset(x = boxXDp.dp, y = clampedYDp.dp)
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 160.dp, max = 240.dp)
                        .background(Color(0xF00F172A), RoundedCornerShape(8.dp))
                        .border(1.dp, Color(0x663B82F6), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Column(
                        modifier = Modifier.width(IntrinsicSize.Max),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Header Strip
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = displayDate,
                                color = Color.LightGray,
                                fontSize = 9.5.sp
                            )
                            // Hidden entirely when there is no previous record or the value did
                            // not change.
                            if (pointsGained != null && pointsGained != 0) {
                                val isPlus = pointsGained > 0
                                Text(
                                    text = if (isPlus) "+${formatPointsNumber(pointsGained)}" else formatPointsNumber(pointsGained),
                                    color = if (isPlus) Color(0xFF10B981) else Color(0xFFEF4444),
                                    fontSize = 9.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Main DR points value line
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "${formatPointsNumber(dr)} pts",
                                color = Color(0xFF60A5FA),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // The ratio is scaled to a percentage and truncated, so 0.379 reads as
                            // 37%.
                            Text(
                                text = "Class ${mapDrLevel(pt.driver_rating)} (${(pt.dr_point_ratio * 100).toInt()}%)",
                                color = Color(0xFF94A3B8),
                                fontSize = 9.5.sp
                            )
                        }

                        // Promoted/buffers progress strip
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The promotion hint appears only when there is a positive gap to the
                            // tier's upper bound.
                            if (ptpX > 0) {
                                Text(
                                    text = "▲ +${formatPointsNumber(ptpX)} to ${getNextTierName(pt.driver_rating)}",
                                    color = Color(0xFF34D399),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // The safety margin is shown only when the tier's lower bound is above
                            // zero.
                            if (pMin > 0) {
                                Text(
                                    text = "▼ +${formatPointsNumber(gX)} safe",
                                    color = Color(0xFFFBBF24),
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
