/*
 * Paints a driver-rating history chart onto a Compose canvas. Layers are drawn back to front, so
 * later ones cover earlier ones: the tier band, the grid, threshold lines, zoom guides, date
 * ticks, the data line and its markers, and the hover crosshair. The caller supplies the visible
 * value window (displayMin, displayMax, range), the tier bounds, the entries, and a parallel list
 * of plotted values. Every position goes through getYForValue and getXForIndex with the same
 * gutters, so all layers line up. The two MutableState arguments are only read here, never
 * written.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService

import kotlin.math.abs
import kotlin.math.min

private val GT7_DR_THRESHOLDS = listOf<DrThresholdInfo>()

// Draws the chart layers on a canvas: the tier band, the grid and its labels, the
// threshold lines with their badges, the zoom guides, the date ticks, and the data line
// with its peak and low markers or the single-point marker, plus the hover crosshair.
private fun DrawScope.drawDrLineChart(
    tierUpper: Int,
    tierLower: Int,
    displayMin: Float,
    range: Float,
    textMeasurer: TextMeasurer,
    displayMax: Float,
    activeRating: Int,
    pointsToPromote: Int,
    safetyBuffer: Int,
    effectiveData: List<SonyAuthService.StatEntry>,
    measurementSystem: MeasurementSystem,
    points: List<Float>,
    isZoomMode: MutableState<Boolean>,
    hoveredOffset: MutableState<Offset?>
) {
    // The whole canvas size. The plot area is what is left after the fixed gutters below are
    // removed.
    val chartWidth = size.width
    val chartHeight = size.height

    // The left gutter is the widest because the grid value labels are right-aligned into it. The
    // bottom gutter holds the date ticks and their labels.
    val leftGutter = 56.dp.toPx()
    val rightGutter = 16.dp.toPx()
    val topGutter = 24.dp.toPx()
    val bottomGutter = 26.dp.toPx()
    // Each plot dimension is floored at 10 px so that a very small canvas never gives a zero or
    // negative plot size. For example, at density 1 a 300 px wide canvas gives 300 - 56 - 16 = 228
    // px of plot width.
    val chartPlotWidth = (chartWidth - leftGutter - rightGutter).coerceAtLeast(10f)
    val chartPlotHeight = (chartHeight - topGutter - bottomGutter).coerceAtLeast(10f)

    // The tier's upper and lower bounds are mapped to pixel rows with the same mapping the data
    // line uses, so the band sits exactly behind the points that fall inside the tier.
    val yUpper = getYForValue(displayMin, range, topGutter, chartPlotHeight, tierUpper.toFloat())
    val yLower = getYForValue(displayMin, range, topGutter, chartPlotHeight, tierLower.toFloat())
    // min and abs make the band correct whichever way getYForValue orders the two rows. If the
    // tier bounds are equal, the height is 0 and no band is drawn.
    val bandTop = min(yUpper, yLower)
    val bandHeight = abs(yLower - yUpper).coerceAtLeast(0f)
    if (bandHeight > 0f) {
        val bandBrush = Brush.verticalGradient(
            listOf(
                Color(0x1410B981),
                Color(0x0C3B82F6),
                Color(0x14F59E0B)
            ),
            startY = bandTop,
            endY = bandTop + bandHeight
        )
        drawRect(
            brush = bandBrush,
            topLeft = Offset(leftGutter, bandTop),
            size = Size(chartPlotWidth, bandHeight)
        )
    }

    // Lines are drawn for i = 0 through 7 inclusive, which splits the range into seven equal
    // steps.
    val horizontalDivisions = 7 // 8 horizontal grid lines
    for (i in 0..horizontalDivisions) {
        // The grid values are spaced evenly across the visible window. For example, displayMin
        // 2000 and range 7000 give a step of 1000, so lines are drawn at 2000, 3000, and so on up
        // to 9000.
        val gridValue = displayMin + i * (range / horizontalDivisions)
        val y = getYForValue(displayMin, range, topGutter, chartPlotHeight, gridValue)

        drawLine(
            color = Color(0x14FFFFFF),
            start = Offset(leftGutter, y),
            end = Offset(leftGutter + chartPlotWidth, y),
            strokeWidth = 1f
        )

        // The label truncates the grid value to an Int before formatting, so fractional grid
        // values lose their decimals. The label is right-aligned 6 dp left of the plot and centred
        // vertically on its line.
        val gridLabel = formatPointsNumber(gridValue.toInt())
        val layout = textMeasurer.measure(
            text = gridLabel,
            style = TextStyle(color = Color(0x6694A3B8), fontSize = 8.5.sp)
        )
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(leftGutter - layout.size.width - 6.dp.toPx(), y - layout.size.height / 2f)
        )
    }

    // 3. Render GT7 Promotion / Retention / Demotion Thresholds
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 5.dp.toPx()), 0f)
    // A threshold is drawn only when its points value lies inside the visible window. Points
    // outside the window are skipped rather than drawn at the edge; zoom mode handles those edges
    // separately further down.
    GT7_DR_THRESHOLDS.forEach { threshold ->
        if (threshold.points.toFloat() in displayMin..displayMax) {
            val thresholdY = getYForValue(displayMin, range, topGutter, chartPlotHeight, threshold.points.toFloat())
            
            // A threshold is treated as the promotion or demotion line only when its points value
            // exactly equals the current tier's upper or lower bound. Every other threshold uses
            // the neutral style.
            val isPromo = (threshold.points == tierUpper)
            val isDemo = (threshold.points == tierLower)

            val lineColor = when {
                isPromo -> Color(0xFF10B981) // Green promotion line
                isDemo -> Color(0xFFF59E0B) // Amber demotion line
                else -> Color(0x4494A3B8) // Neutral gray
            }
            
            val strokeW = when {
                isPromo || isDemo -> 1.8f.dp.toPx()
                else -> 1.dp.toPx()
            }

            drawLine(
                color = lineColor,
                start = Offset(leftGutter, thresholdY),
                end = Offset(leftGutter + chartPlotWidth, thresholdY),
                strokeWidth = strokeW,
                pathEffect = dashEffect
            )

            // The promotion badge names the threshold's own tier. The downgrade badge instead
            // names the tier below activeRating, as returned by getPrevTierName.
            val badgeText = when {
                isPromo -> "▲ PROMOTION: ${threshold.tier} (${formatPointsNumber(threshold.points)})"
                isDemo -> "▼ DOWNGRADE: ${getPrevTierName(activeRating)} (${formatPointsNumber(threshold.points)})"
                else -> "${threshold.tier} (${formatPointsNumber(threshold.points)})"
            }
            val badgeStyle = TextStyle(
                color = when {
                    isPromo -> Color(0xFF34D399)
                    isDemo -> Color(0xFFFBBF24)
                    else -> Color(0x88CBD5E1)
                },
                fontSize = 8.5.sp,
                fontWeight = if (isPromo || isDemo) FontWeight.Bold else FontWeight.Normal
            )
            val badgeLayout = textMeasurer.measure(badgeText, badgeStyle)

            // Draw little premium readout labels for threshold levels on the right side of the lines
            val bPadH = 5.dp.toPx()
            val bPadV = 2.dp.toPx()
            // The badge is right-aligned inside the plot with a 4 dp margin. When the text is
            // wider than the plot, it is pinned to 4 dp inside the left edge instead.
            val bLeft = (leftGutter + chartPlotWidth - badgeLayout.size.width - bPadH - 4.dp.toPx())
                .coerceAtLeast(leftGutter + 4.dp.toPx())
            // The badge is centred on its line, then clamped so that the whole padded box stays
            // between the top and bottom of the plot.
            val bTop = (thresholdY - badgeLayout.size.height / 2f - bPadV)
                .coerceIn(topGutter, topGutter + chartPlotHeight - badgeLayout.size.height - bPadV * 2)

            // The fill and border colours follow the same promotion, demotion or neutral choice as
            // the line, so each badge matches its line.
            val bBgColor = when {
                isPromo -> Color(0xEE064E3B)
                isDemo -> Color(0xEE78350F)
                else -> Color(0xD00F172A)
            }
            val bBorderColor = when {
                isPromo -> Color(0x8810B981)
                isDemo -> Color(0x88F59E0B)
                else -> Color(0x3394A3B8)
            }

            // Background label
            drawRoundRect(
                color = bBgColor,
                topLeft = Offset(bLeft - bPadH, bTop),
                size = Size(badgeLayout.size.width + bPadH * 2, badgeLayout.size.height + bPadV * 2),
                cornerRadius = CornerRadius(4.dp.toPx())
            )
            drawRoundRect(
                color = bBorderColor,
                topLeft = Offset(bLeft - bPadH, bTop),
                size = Size(badgeLayout.size.width + bPadH * 2, badgeLayout.size.height + bPadV * 2),
                cornerRadius = CornerRadius(4.dp.toPx()),
                style = Stroke(width = 1f)
            )

            drawText(
                textLayoutResult = badgeLayout,
                topLeft = Offset(bLeft, bTop + bPadV)
            )
        }
    }

    // 3.5 Render Boundary Interaction Guides if in Zoom mode
    if (isZoomMode.value) {
        // In zoom mode the window can exclude a tier bound. When the upper bound lies above
        // displayMax, a ceiling guide is drawn along the top edge of the plot to stand in for it.
        if (tierUpper > displayMax) {
            val bL = Color(0x8810B981)
            drawLine(
                color = bL,
                start = Offset(leftGutter, topGutter),
                end = Offset(leftGutter + chartPlotWidth, topGutter),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = dashEffect
            )
            // The ceiling label shows the next tier's name, the upper bound, and pointsToPromote
            // exactly as the caller passed it. No arithmetic on it is done here.
            val tLabel = "▲ CEILING: ${getNextTierName(activeRating)} (${formatPointsNumber(tierUpper)}) • +${formatPointsNumber(pointsToPromote)} pts"
            val layout = textMeasurer.measure(tLabel, TextStyle(color = Color(0xFF34D399), fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
            
            val pH = 4.dp.toPx()
            val pV = 1.5.dp.toPx()
            val bgW = layout.size.width + pH * 2
            val bgH = layout.size.height + pV * 2
            // The label box is right-aligned 4 dp inside the plot. It is never pushed left of
            // leftGutter, and it hangs 2 dp below the ceiling line.
            val bgX = (leftGutter + chartPlotWidth - bgW - 4.dp.toPx()).coerceAtLeast(leftGutter)
            val bgY = topGutter + 2.dp.toPx()
            
            drawRoundRect(Color(0xEE064E3B), topLeft = Offset(bgX, bgY), size = Size(bgW, bgH), cornerRadius = CornerRadius(3.dp.toPx()))
            drawRoundRect(Color(0x6610B981), topLeft = Offset(bgX, bgY), size = Size(bgW, bgH), cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(width = 1f))
            drawText(layout, topLeft = Offset(bgX + pH, bgY + pV))
        }
        // The floor guide appears only for a positive lower bound that lies below the window. A
        // tierLower of 0 therefore never shows a floor.
        if (tierLower > 0 && tierLower < displayMin) {
            val yLine = topGutter + chartPlotHeight
            val bL = Color(0x88F59E0B)
            drawLine(
                color = bL,
                start = Offset(leftGutter, yLine),
                end = Offset(leftGutter + chartPlotWidth, yLine),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = dashEffect
            )
            val bLbl = "▼ FLOOR: ${getPrevTierName(activeRating)} (${formatPointsNumber(tierLower)}) • +${formatPointsNumber(safetyBuffer)} pts safe"
            val layout = textMeasurer.measure(bLbl, TextStyle(color = Color(0xFFFBBF24), fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
            
            val pH = 4.dp.toPx()
            val pV = 1.5.dp.toPx()
            val bgW = layout.size.width + pH * 2
            val bgH = layout.size.height + pV * 2
            val bgX = (leftGutter + chartPlotWidth - bgW - 4.dp.toPx()).coerceAtLeast(leftGutter)
            // The floor label sits 2 dp above the bottom edge of the plot, mirroring how the
            // ceiling label hangs below the top edge.
            val bgY = yLine - bgH - 2.dp.toPx()
            
            drawRoundRect(Color(0xEE78350F), topLeft = Offset(bgX, bgY), size = Size(bgW, bgH), cornerRadius = CornerRadius(3.dp.toPx()))
            drawRoundRect(Color(0x66F59E0B), topLeft = Offset(bgX, bgY), size = Size(bgW, bgH), cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(width = 1f))
            drawText(layout, topLeft = Offset(bgX + pH, bgY + pV))
        }
    }

    // 4. Render Axes Labels (Dates) on horizontal axis
    if (effectiveData.size > 1) {
        // At most five date ticks are drawn. A series with fewer than five entries gets one tick
        // per entry.
        val numTickLabels = if (effectiveData.size < 5) effectiveData.size else 5
        for (i in 0 until numTickLabels) {
            // Tick indices are spread evenly from the first entry to the last using integer
            // division. For example, 10 entries and 5 ticks give i*9/4, which is 0, 2, 4, 6 and 9.
            // numTickLabels is at least 2 here because size > 1, so the division never sees zero.
            val targetIndex = (i * (effectiveData.size - 1) / (numTickLabels - 1)).coerceIn(0, effectiveData.size - 1)
            val entry = effectiveData[targetIndex]
            val x = getXForIndex(leftGutter, chartPlotWidth, targetIndex, effectiveData.size)

            drawLine(
                color = Color(0x0EFFFFFF),
                start = Offset(x, topGutter),
                end = Offset(x, topGutter + chartPlotHeight),
                strokeWidth = 1f
            )
            drawLine(
                color = Color(0x44FFFFFF),
                start = Offset(x, topGutter + chartPlotHeight),
                end = Offset(x, topGutter + chartPlotHeight + 4.dp.toPx()),
                strokeWidth = 1f
            )

            // The date text comes from SettingsManager.formatDate, which is given the measurement
            // system, so the format follows the user's setting.
            val formattedLabel = SettingsManager.formatDate(entry.date, measurementSystem)
            val tickLayout = textMeasurer.measure(
                text = formattedLabel,
                style = TextStyle(color = Color(0x7794A3B8), fontSize = 8.5.sp)
            )
            
            // The label is centred on its tick, then clamped so that it never runs past either
            // side of the plot. This keeps the labels for the first and last ticks inside the
            // chart.
            val labelX = (x - tickLayout.size.width / 2f).coerceIn(
                leftGutter,
                leftGutter + chartPlotWidth - tickLayout.size.width
            )
            drawText(
                textLayoutResult = tickLayout,
                topLeft = Offset(labelX, topGutter + chartPlotHeight + 6.dp.toPx())
            )
        }
    } else if (effectiveData.size == 1) {
        val formattedLabel = SettingsManager.formatDate(effectiveData[0].date, measurementSystem)
        val layout = textMeasurer.measure(
            text = formattedLabel,
            style = TextStyle(color = Color(0x7794A3B8), fontSize = 9.sp)
        )
        // A single entry has no x spread, so its date is centred under the plot. This matches the
        // centred marker drawn below.
        val labelX = leftGutter + (chartPlotWidth - layout.size.width) / 2f
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(labelX, topGutter + chartPlotHeight + 6.dp.toPx())
        )
    }

    // 5. Single entry handling placeholder point
    if (effectiveData.size <= 1) {
        // With at most one entry there is no line to draw. One marker of three concentric circles
        // is drawn at the horizontal centre of the plot.
        val cx = leftGutter + chartPlotWidth / 2f
        // The marker height comes from calculatePreciseDr, which combines the entry's
        // driver_rating and dr_point_ratio. It does not use the points list.
        val dr = calculatePreciseDr(effectiveData[0].driver_rating, effectiveData[0].dr_point_ratio)
        val cy = getYForValue(displayMin, range, topGutter, chartPlotHeight, dr)
        drawCircle(color = Color(0x3338BDF8), radius = 14.dp.toPx(), center = Offset(cx, cy))
        drawCircle(color = Color(0xFF38BDF8), radius = 7.dp.toPx(), center = Offset(cx, cy))
        drawCircle(color = Color.White, radius = 3.dp.toPx(), center = Offset(cx, cy))
    } else {
        // 6. Draw Premium Gradient Curve Path
        val path = Path()
        val fillPath = Path()
        val coordinates = mutableListOf<Offset>()
        
        // points must hold at least effectiveData.size values, because points[idx] is read for
        // every entry. The x positions come from the entry index, not from its date.
        effectiveData.forEachIndexed { idx, entry ->
            val dr = points[idx]
            val x = getXForIndex(leftGutter, chartPlotWidth, idx, effectiveData.size)
            val y = getYForValue(displayMin, range, topGutter, chartPlotHeight, dr)
            val offset = Offset(x, y)
            coordinates.add(offset)

            // The fill path starts on the plot floor under the first point and then climbs to that
            // point. This way the closed shape covers the whole area under the line.
            if (idx == 0) {
                path.moveTo(x, y)
                fillPath.moveTo(x, topGutter + chartPlotHeight)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }

        // Dropping from the last point back to the floor, then closing, completes the shape under
        // the curve.
        fillPath.lineTo(coordinates.last().x, topGutter + chartPlotHeight)
        fillPath.close()

        // Apply gradient fill
        val fillGradient = Brush.verticalGradient(
            colors = listOf(Color(0x383B82F6), Color(0x023B82F6)),
            startY = topGutter,
            endY = topGutter + chartPlotHeight
        )
        // The fill is drawn before the stroke so that the line and point markers sit on top of the
        // translucent area.
        drawPath(fillPath, brush = fillGradient)

        // Draw main line path
        drawPath(
            path = path,
            color = Color(0xFF3B82F6),
            style = Stroke(
                width = 3.8.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        // Draw interactive glowing data points
        coordinates.forEachIndexed { index, offset ->
            val isCurrent = (index == coordinates.size - 1)
            
            // Only the last entry, the most recent in list order, gets the larger ringed marker.
            // All other entries get the smaller hollow dot.
            if (isCurrent) {
                drawCircle(color = Color(0x4438BDF8), radius = 10.dp.toPx(), center = offset)
                drawCircle(color = Color(0xFF38BDF8), radius = 6.5.dp.toPx(), center = offset)
                drawCircle(color = Color.White, radius = 2.5.dp.toPx(), center = offset)
            } else {
                drawCircle(color = Color(0xFF60A5FA), radius = 5.dp.toPx(), center = offset)
                drawCircle(color = Color(0xFF0F172A), radius = 2.5.dp.toPx(), center = offset)
            }
        }

        // 7. Intelligent Peaks / Troughs marker check
        val peakVal = points.maxOrNull() ?: 0f
        // maxOrNull and minOrNull fall back to 0f for an empty list. indexOf then returns -1, and
        // the >= 0 guards below skip the labels.
        val bottomVal = points.minOrNull() ?: 0f
        // indexOf returns the first match, so when the same value appears more than once, the
        // label marks the earliest occurrence.
        val peakIdx = points.indexOf(peakVal)
        val bottomIdx = points.indexOf(bottomVal)

        // Render elegant peak floating label
        if (peakIdx >= 0) {
            val px = getXForIndex(leftGutter, chartPlotWidth, peakIdx, effectiveData.size)
            val py = getYForValue(displayMin, range, topGutter, chartPlotHeight, peakVal)
            val label = "▲ PEAK: ${formatPointsNumber(peakVal.toInt())}"
            val pLayout = textMeasurer.measure(
                label,
                TextStyle(color = Color(0xFFFBBF24), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            )
            
            val labelW = pLayout.size.width + 8.dp.toPx()
            val labelH = pLayout.size.height + 4.dp.toPx()
            val labelX = (px - labelW / 2f).coerceIn(leftGutter + 4.dp.toPx(), leftGutter + chartPlotWidth - labelW - 4.dp.toPx())
            // The peak label floats 6 dp above its point. It is clamped so that it never rises
            // above the top of the plot, and its x position is kept 4 dp inside both edges.
            val labelY = (py - labelH - 6.dp.toPx()).coerceAtLeast(topGutter)
            
            drawRoundRect(Color(0xEE451A03), topLeft = Offset(labelX, labelY), size = Size(labelW, labelH), cornerRadius = CornerRadius(4.dp.toPx()))
            drawRoundRect(Color(0xFFF59E0B), topLeft = Offset(labelX, labelY), size = Size(labelW, labelH), cornerRadius = CornerRadius(4.dp.toPx()), style = Stroke(width = 1f))
            drawText(pLayout, topLeft = Offset(labelX + 4.dp.toPx(), labelY + 2.dp.toPx()))
        }

        // Render elegant lowest floating label
        if (bottomIdx >= 0 && bottomVal != peakVal) {
            val bx = getXForIndex(leftGutter, chartPlotWidth, bottomIdx, effectiveData.size)
            val by = getYForValue(displayMin, range, topGutter, chartPlotHeight, bottomVal)
            val label = "▼ LOW: ${formatPointsNumber(bottomVal.toInt())}"
            val bLayout = textMeasurer.measure(
                label,
                TextStyle(color = Color(0xFF94A3B8), fontSize = 8.sp, fontWeight = FontWeight.SemiBold)
            )
            
            val labelW = bLayout.size.width + 8.dp.toPx()
            val labelH = bLayout.size.height + 4.dp.toPx()
            val labelX = (bx - labelW / 2f).coerceIn(leftGutter + 4.dp.toPx(), leftGutter + chartPlotWidth - labelW - 4.dp.toPx())
            // The low label hangs 6 dp below its point. It is clamped so that its bottom never
            // passes the plot floor. When every value is equal, the peak and low are the same
            // value and only the peak label is drawn.
            val labelY = (by + 6.dp.toPx()).coerceAtMost(topGutter + chartPlotHeight - labelH)
            
            drawRoundRect(Color(0xEE0F172A), topLeft = Offset(labelX, labelY), size = Size(labelW, labelH), cornerRadius = CornerRadius(4.dp.toPx()))
            drawRoundRect(Color(0xFF475569), topLeft = Offset(labelX, labelY), size = Size(labelW, labelH), cornerRadius = CornerRadius(4.dp.toPx()), style = Stroke(width = 1f))
            drawText(bLayout, topLeft = Offset(labelX + 4.dp.toPx(), labelY + 2.dp.toPx()))
        }
    }

    // 8. Cursor Highlight crosshairs & indicator
    hoveredOffset.value?.let { hoveredOffset ->
        val hoverXPos = hoveredOffset.x
        // The hover position is used exactly as stored, without snapping it to a data point. The
        // vertical crosshair spans only the plot height, not the gutters.
        val hoverYPos = hoveredOffset.y

        drawLine(
            color = Color(0x6638BDF8),
            start = Offset(hoverXPos, topGutter),
            end = Offset(hoverXPos, topGutter + chartPlotHeight),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
        )

        // The hover marker is drawn last, so it appears above every other layer, including the
        // peak and low labels.
        drawCircle(color = Color(0x5560A5FA), radius = 10.dp.toPx(), center = Offset(hoverXPos, hoverYPos))
        drawCircle(color = Color(0xFF38BDF8), radius = 5.dp.toPx(), center = Offset(hoverXPos, hoverYPos))
        drawCircle(color = Color.White, radius = 2.dp.toPx(), center = Offset(hoverXPos, hoverYPos))
    }
}
