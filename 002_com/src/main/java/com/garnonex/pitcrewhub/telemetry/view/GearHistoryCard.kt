/*
 * Draws a dashboard card that plots the recent gear sequence from a GearHistoryBuffer as a
 * staircase line and grades each upshift against a target RPM. The composable keeps the visible
 * time window and the reference-dialog flag as remembered state; the slider changes the window and
 * the book button opens GearRangeReferenceDialog. Inside a Canvas it draws a gear grid first. It
 * then draws the samples in the window, right-aligned so the newest sits at the right edge. Last
 * comes a coloured marker with an RPM pill for each upshift found between adjacent visible
 * samples.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.telemetry.model.GrCarShiftData
import kotlin.math.roundToInt

/**
 * Indexed by gear minus one in the grid loop, so it needs one entry per gear from 1 to 8 to match
 * that 1..8 loop.
 */
private val GEAR_LABELS = arrayOf("G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8")

/**
 * The history buffer is read by index: index size - 1 is drawn at the right edge with the endpoint
 * dot, and older samples run leftwards. The gear provider is called both in the status row and
 * inside the canvas.
 */
@Composable
fun GearHistoryCard(
    modifier: Modifier = Modifier,
    history: GearHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentGearProvider: () -> Int,
    shiftToneOffsetPercentage: Float? = null
) {
    val configuredOffset by SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(2f)
    val effectiveOffsetPercentage = shiftToneOffsetPercentage ?: configuredOffset
    // Window length in seconds, starting at 10; it lives only in this card's remembered state and
    // starts again at 10 if the card leaves composition.
    var historyWindowS by remember { mutableStateOf(10f) }
    // When true, the reference dialog is composed ahead of the card; its dismiss callback clears
    // the flag again.
    var showReferenceCarousel by remember { mutableStateOf(false) }

    if (showReferenceCarousel) {
        GearRangeReferenceDialog(onDismiss = { showReferenceCarousel = false })
    }

    DashboardCard(
        title = "Gear History (${historyWindowS.toInt()}s)",
        modifier = modifier
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Compact mode and the graph colours come from composition locals, so they follow
            // whatever value an enclosing composable provides.
            val uncMode = LocalUncMode.current
            val maxH = maxHeight
            // Sizes scale with card height relative to 180 dp: a 90 dp card gives 0.5 and a 360 dp
            // card gives 2.0. The clamp keeps very short or very tall cards between 0.4 and 5.0.
            val scale = (maxH.value / 180f).coerceIn(0.4f, 5.0f)

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(if (uncMode) 2.dp * scale else 4.dp * scale),
                horizontalAlignment = Alignment.Start
            ) {
                // Top Control/Time Range Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Time range slider on left
                    Row(
                        modifier = Modifier.weight(0.8f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // In compact mode the caption is dropped, so the slider and value text
                        // share the row alone.
                        if (!uncMode) {
                            Text(
                                text = "Time Range:",
                                color = Color.Gray,
                                fontSize = (10 * scale).sp
                            )
                        }
                        // The slider writes straight into historyWindowS, which also sets the card
                        // title and the number of samples drawn. Its 2 to 30 second range keeps
                        // the requested sample count at 120 or more.
                        BorderedSlider(
                            historyWindowS,
                            { historyWindowS = it },
                            Modifier.weight(1f),
                            2f..30f
                        )
                        Text(
                            text = "${historyWindowS.toInt()}s",
                            color = Color.White,
                            fontSize = (10 * scale).sp
                        )
                    }

                    // Book button on right
                    Box(
                        modifier = Modifier.weight(0.2f),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // Button size follows scale but is clamped to 18..26 dp, so at scale 0.5
                        // it is 18 dp rather than 10 dp. Tapping sets the flag that shows the
                        // reference dialog on the next composition.
                        IconButton(
                            onClick = { showReferenceCarousel = true },
                            modifier = Modifier
                                .size((20 * scale).coerceIn(18f, 26f).dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFF1E293B))
                                .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                .pointerHoverIcon(PointerIcon.Hand)
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.MenuBook,
                                contentDescription = "Gear Range Reference Guide",
                                modifier = Modifier.size((12 * scale).coerceIn(11f, 16f).dp),
                                tint = Color(0xFF38BDF8)
                            )
                        }
                    }
                }

                // Current Gear Status Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val currentGear = currentGearProvider()
                    // Gear 0 is shown as N/R; every other value, including ones above 8, is shown
                    // as "Gear n".
                    val gearStr = if (currentGear == 0) "N/R" else "Gear $currentGear"
                    Text(
                        text = gearStr,
                        color = Color(0xFF38BDF8),
                        fontSize = (if (uncMode) 22 * scale else 13 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (!uncMode) {
                        Text(
                            text = "Time ->",
                            color = Color.Gray,
                            fontSize = (10 * scale).sp
                        )
                    }
                }

                // Graph Area
                val colors = LocalDashboardColors.current
                // weight(1f) gives the graph whatever height is left after the control row and the
                // status row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colors.innerSurface, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(6.dp))
                ) {
                    // The Path is kept across recompositions and reset at the start of each draw
                    // pass, so redrawing reuses one path object.
                    val gearPath = remember { Path() }
                    val textMeasurer = rememberTextMeasurer()
                    // Text styles are rebuilt only when scale changes; the three RPM styles below
                    // match the red, green and blue shift grades.
                    val labelStyle = remember(scale) { TextStyle(color = Color(0x66FFFFFF), fontSize = (8 * scale).sp) }
                    val greenRpmStyle = remember(scale) { TextStyle(color = Color(0xFF22C55E), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }
                    val redRpmStyle = remember(scale) { TextStyle(color = Color(0xFFEF4444), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }
                    val blueRpmStyle = remember(scale) { TextStyle(color = Color(0xFF3B82F6), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }

                    // Performance Canvas View
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 2.dp, vertical = 4.dp)
                    ) {
                        // Read so the drawing is invalidated when the history or gear changes
                        val version = historyVersionProvider()
                        val currentGear = currentGearProvider()
                        val graphW = size.width
                        val graphH = size.height
                        val maxOyGear = 8f
                        val minOyGear = 0f

                        // Draw Grid Lines (Horizontal for gears)
                        val gridColor = Color(0x15FFFFFF)
                        val stroke1Px = 1.dp.toPx()
                        val labelXPx = 4.dp.toPx()
                        val labelYOffsetPx = 6.dp.toPx()

                        for (gVal in 1..8) {
                            // Gear g sits at 1 - g/8 of the height: gear 8 on the top edge, gear 1
                            // at 7/8 down, and gear 0, which has no grid line, on the bottom edge.
                            val yRatio = 1f - ((gVal - minOyGear) / (maxOyGear - minOyGear))
                            val yPos = graphH * yRatio

                            drawLine(
                                color = gridColor,
                                start = Offset(0f, yPos),
                                end = Offset(graphW, yPos),
                                strokeWidth = stroke1Px
                            )

                            // Label for gear
                            val label = GEAR_LABELS[gVal - 1]
                            drawText(
                                textMeasurer = textMeasurer,
                                text = label,
                                topLeft = Offset(labelXPx, yPos - labelYOffsetPx),
                                style = labelStyle
                            )
                        }

                        // Number of samples covered by the selected time window
                        val size = history.size
                        // From the line above, size means the history length and hides the canvas
                        // size, which is why graphW and graphH were read earlier. Each second of
                        // window asks for 60 samples, so 10 s requests 600 points, capped at the
                        // number of samples held.
                        val historySizePoints = (historyWindowS * 60).toInt()
                        val itemsToDraw = kotlin.math.min(size, historySizePoints)

                        // With fewer than two samples only the grid is drawn: no line, no endpoint
                        // and no shift markers.
                        if (itemsToDraw < 2) return@Canvas

                        // Spacing comes from the full window, not from the samples held, so a
                        // partly filled buffer keeps the same horizontal scale. For example, 600
                        // points on a 599 px wide graph give 1 px per step.
                        val stepX = graphW / (historySizePoints - 1)
                        // The plot is right-aligned: with 100 samples and a 600-point window,
                        // startX = graphW - 99 * stepX, and the left part stays empty until the
                        // buffer fills.
                        val startX = graphW - (itemsToDraw - 1) * stepX

                        // Oldest visible sample; the last one, index size - 1, lands exactly at x
                        // = graphW.
                        val startIdx = size - itemsToDraw

                        // Draw Gear step line
                        gearPath.reset()
                        var lastX = startX
                        var lastY = graphH
                        for (i in 0 until itemsToDraw) {
                            val idx = startIdx + i
                            // The line clamps gears to 0..8, so out-of-range values sit on the
                            // bottom or top edge; the shift scan below uses the raw values.
                            val gear = history.getGear(idx).coerceIn(0, 8)
                            val x = startX + i * stepX
                            val yRatio = 1f - ((gear - minOyGear) / (maxOyGear - minOyGear))
                            val y = graphH * yRatio

                            // Each later sample adds a horizontal run at the previous height and
                            // then a vertical jump, giving a staircase instead of sloped segments
                            // between gear changes.
                            if (i == 0) {
                                gearPath.moveTo(x, y)
                            } else {
                                // Step rise / drop rendering
                                gearPath.lineTo(x, lastY)
                                gearPath.lineTo(x, y)
                            }
                            // After the loop these hold the newest point, where the endpoint dot
                            // goes. Their starting values are always replaced, because at least
                            // two samples are drawn.
                            lastX = x
                            lastY = y
                        }

                        val strokeColor = Color(0xFF38BDF8)
                        drawPath(
                            path = gearPath,
                            color = strokeColor,
                            style = Stroke(width = 2.dp.toPx())
                        )

                        // Draw Endpoint present
                        drawCircle(
                            color = strokeColor,
                            radius = 4.dp.toPx(),
                            center = Offset(lastX, lastY)
                        )
                        // The white core is drawn after the blue ring so it sits on top of it.
                        drawCircle(
                            color = Color.White,
                            radius = 2.dp.toPx(),
                            center = Offset(lastX, lastY)
                        )

                        // Shift assessment: tolerance of 1% around the target RPM
                        val pct = 0.01f
                        val pillStroke = Stroke(width = 1.dp.toPx())

                        // Starts at 1 because each step compares a sample with the one before it,
                        // and both must lie in the visible window.
                        for (i in 1 until itemsToDraw) {
                            val idx = startIdx + i
                            // Only increases from gears 1 to 7 count as upshifts. Moves out of 0
                            // (N/R) or out of a value outside 1..7 are skipped.
                            val prevGear = history.getGear(idx - 1)
                            val currGear = history.getGear(idx)

                            // Detect shift UP: gear increases but ensure it's not N/R jump
                            if (prevGear in 1 until 8 && currGear > prevGear) {
                                // Look back to find the true peak RPM before the shift
                                var peakRpm = 0f
                                // Walks backwards from the last sample in the old gear and stops
                                // at the first sample in another gear. It covers at most 15
                                // samples, idx - 1 down to idx - 15, and may reach back past the
                                // start of the visible window.
                                val minSearchIdx = maxOf(0, idx - 15) // Look back at most 15 samples
                                for (j in (idx - 1) downTo minSearchIdx) {
                                    if (history.getGear(j) != prevGear) break
                                    val rp = history.getRpm(j)
                                    if (rp > peakRpm) peakRpm = rp
                                }
                                // If no positive RPM was found, it falls back to the sample just
                                // before the shift, then to the shift sample itself. If all of
                                // these are zero or negative, no marker or label is drawn.
                                var snapshotRpm = if (peakRpm > 0f) peakRpm else history.getRpm(idx - 1)
                                if (snapshotRpm <= 0f) snapshotRpm = history.getRpm(idx)
                                if (snapshotRpm > 0f) {
                                    // Car id and rev thresholds come from the last sample in the
                                    // old gear, the same sample the gear lookup uses.
                                    val carIdx = history.getCarId(idx - 1)
                                    val warnRpm = history.getRevWarningRpm(idx - 1)
                                    val maxRpm = history.getRevLimitRpm(idx - 1)

                                    // Try to get optimal shift RPM from database first
                                    val dbRpm = GrCarShiftData.optimalShiftRpms[carIdx]?.get(prevGear)?.toFloat()
                                    // Target order: the per-car, per-gear value from
                                    // GrCarShiftData first, then the rev warning RPM. After that
                                    // comes 98% of the rev limit (a limit of 8000 gives 7840), and
                                    // last a fixed 7500.
                                    val targetRpm = dbRpm ?: when {
                                        warnRpm > 0 -> warnRpm.toFloat()
                                        maxRpm > 0 -> maxRpm * 0.98f
                                        else -> 7500f
                                    }

                                    // With a 7500 target and the 1% band, the bounds are 7425 and
                                    // 7575.
                                    val lowerBound = targetRpm * (1f - pct)
                                    val upperBound = targetRpm * (1f + pct)

                                    // Above the upper bound is red, inside the band green and
                                    // below it blue. For a 7500 target, 7600 is red, 7500 green
                                    // and 7400 blue.
                                    val grade = when {
                                        snapshotRpm > upperBound -> Pair(Color(0xFFEF4444), redRpmStyle)
                                        snapshotRpm >= lowerBound -> Pair(Color(0xFF22C55E), greenRpmStyle)
                                        else -> Pair(Color(0xFF3B82F6), blueRpmStyle)
                                    }

                                    val (shiftColor, textStyle) = grade

                                    // The marker sits at the x of the first sample in the new gear
                                    // but on the old gear's level, which is the corner where the
                                    // staircase rises.
                                    val shiftX = startX + i * stepX
                                    val shiftYPrev = graphH * (1f - (prevGear - minOyGear) / (maxOyGear - minOyGear))

                                    // Highlight spot on the graph at peak RPM upshift
                                    drawCircle(
                                        color = shiftColor,
                                        radius = 4.5f.dp.times(scale).toPx(),
                                        center = Offset(shiftX, shiftYPrev)
                                    )
                                    // Inner bright core
                                    drawCircle(
                                        color = Color.White,
                                        radius = 1.5f.dp.times(scale).toPx(),
                                        center = Offset(shiftX, shiftYPrev)
                                    )

                                    // Draw RPM label for the shift point
                                    val rpmTxt = snapshotRpm.roundToInt().toString()
                                    // The text is measured first so its width and height can
                                    // centre the label and size the background pill.
                                    val txtLayout = textMeasurer.measure(rpmTxt, textStyle)
                                    val txtW = txtLayout.size.width.toFloat()
                                    val txtH = txtLayout.size.height.toFloat()

                                    var textX = shiftX - txtW / 2f
                                    // The label is centred on the marker and then pushed in so it
                                    // stays 4 dp from either side of the graph.
                                    textX = textX.coerceIn(4.dp.toPx(), graphW - txtW - 4.dp.toPx())

                                    // The preferred spot is above the marker with a scaled 5 dp
                                    // gap. If that would start within 2 dp of the top, as for
                                    // shifts out of gear 7 near the top edge, the label moves
                                    // below the marker.
                                    var textY = shiftYPrev - txtH - (5 * scale).dp.toPx()
                                    if (textY < 2.dp.toPx()) {
                                        textY = shiftYPrev + (5 * scale).dp.toPx()
                                    }

                                    // Draw background rounded pill rect behind text
                                    drawRoundRect(
                                        color = Color(0xDD0F172A),
                                        topLeft = Offset(textX - 3.dp.toPx(), textY - 1.dp.toPx()),
                                        size = Size(txtW + 6.dp.toPx(), txtH + 2.dp.toPx()),
                                        cornerRadius = CornerRadius(3.dp.toPx())
                                    )
                                    // Subtle outer stroke
                                    drawRoundRect(
                                        color = shiftColor.copy(alpha = 0.6f),
                                        topLeft = Offset(textX - 3.dp.toPx(), textY - 1.dp.toPx()),
                                        size = Size(txtW + 6.dp.toPx(), txtH + 2.dp.toPx()),
                                        cornerRadius = CornerRadius(3.dp.toPx()),
                                        style = pillStroke
                                    )

                                    // Drawn after both rounded rects so the digits lie on top of
                                    // the filled pill and its outline.
                                    drawText(
                                        textMeasurer = textMeasurer,
                                        text = rpmTxt,
                                        topLeft = Offset(textX, textY),
                                        style = textStyle
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
