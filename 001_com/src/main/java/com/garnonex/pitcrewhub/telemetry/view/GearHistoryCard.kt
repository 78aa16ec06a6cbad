/*
 * Draws a card that plots recent gear selection as a stepped line over a time window the user can
 * adjust, and marks each upshift with a colored node and an RPM label. The composable keeps the
 * window length in remembered state, reads the current gear for a header, and inside a Canvas
 * reads samples by index from a GearHistoryBuffer, newest at the highest index. The Canvas reads
 * historyVersionProvider and currentGearProvider inside its draw lambda, so a new version number
 * is enough to trigger a redraw. Each upshift is scored against a target RPM taken, in order, from
 * per-car mapped data, the sample's warning RPM, its limit RPM or a fixed default.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.telemetry.model.GrCarShiftData
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Takes the history buffer plus provider lambdas instead of plain values, so new samples can be
 * picked up by re-reading the providers in the draw phase; passing shiftToneOffsetPercentage
 * overrides the value from settings.
 */
@Composable
fun GearHistoryCard(
    modifier: Modifier = Modifier,
    history: GearHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentGearProvider: () -> Int,
    shiftToneOffsetPercentage: Float? = null
) {
    val configuredOffset by SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(initial = 2.0f)
    // An explicit argument wins over the settings flow, and the flow's value is 2.0 until it first
    // emits.
    val effectiveOffsetPercentage = shiftToneOffsetPercentage ?: configuredOffset
    // Window length in seconds, default 10 and moved by the slider within 2..30; remember keeps it
    // only while this card stays in the composition.
    var historyWindowS by remember { mutableStateOf(10f) }

    // toInt truncates, so a slider value of 9.7 shows as "9s".
    val title = "Gear History (${historyWindowS.toInt()}s)"

    DashboardCard(
        modifier = modifier,
        title = title
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // Text, spacing and marker sizes scale with the box height against a 180dp reference:
            // 180dp gives 1.0 and 90dp gives 0.5, clamped to 0.4..5.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5f)

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp * scale)
            ) {
                // Time slider
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                    BorderedSlider(
                        value = historyWindowS,
                        onValueChange = { historyWindowS = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 2f..30f
                    )
                    Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                }

                // Header with current gear
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val gear = currentGearProvider()
                    // Gear 0 shows as "N/R"; any other value, including a negative one, prints as
                    // "Gear n".
                    val gearStr = if (gear == 0) "N/R" else "Gear $gear"
                    Text(
                        gearStr,
                        color = Color(0xFF38BDF8),
                        fontSize = (13 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("Time ->", color = Color.Gray, fontSize = (10 * scale).sp)
                }

                // Graph container
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                        .border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(6.dp))
                ) {
                    // The paths are remembered so each frame reuses the same objects, and they are
                    // reset before being rebuilt below.
                    val gearPath = remember { Path() }
                    val gearAreaPath = remember { Path() }
                    val textMeasurer = rememberTextMeasurer()

                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 2.dp, vertical = 4.dp)
                    ) {
                        // Read the providers so the canvas redraws on updates
                        historyVersionProvider()
                        currentGearProvider()

                        val width = size.width
                        val height = size.height

                        // Range: 0 to 8 (0 = Neutral)
                        val minGear = 0f
                        val maxGear = 8f

                        // Draw grid lines and Y-axis labels (Gear 1 to 8)
                        val gridColor = Color(0x15FFFFFF)
                        val gridLabelColor = Color(0x66FFFFFF)
                        val labelStyle = TextStyle(
                            color = gridLabelColor,
                            fontSize = (8 * scale).sp
                        )

                        for (g in 1..8) {
                            // Maps a gear onto the vertical axis with 8 at the top and 0 at the
                            // bottom, so gear 4 sits at half height; the loop starts at 1, so
                            // neutral gets no grid line.
                            val y = height * (1f - (g - minGear) / (maxGear - minGear))
                            drawLine(
                                color = gridColor,
                                start = Offset(0f, y),
                                end = Offset(width, y),
                                strokeWidth = 1.dp.toPx()
                            )
                            // Draw gear number label on the left
                            drawText(
                                textMeasurer = textMeasurer,
                                text = "G$g",
                                topLeft = Offset(4.dp.toPx(), y - 6.dp.toPx()),
                                style = labelStyle
                            )
                        }

                        val historySize = history.size
                        // Treats the buffer as 60 samples per second, so 10s asks for 600 samples
                        // and 30s for 1800.
                        val maxSamples = (historyWindowS * 60).toInt()
                        // With fewer samples than the window holds, only the samples present are
                        // drawn.
                        val windowSize = min(historySize, maxSamples)

                        // A line needs at least two points; with fewer, only the grid is drawn,
                        // and maxSamples is at least 120, so the division below never hits zero.
                        if (windowSize >= 2) {
                            val xStep = width / (maxSamples - 1)
                            val offset = width - (windowSize - 1) * xStep
                            // xStep always spaces points for a full window and offset pushes a
                            // short history to the right edge: at 10s with 240 samples, xStep is
                            // width/599, offset is width minus 239 steps, start is 0, and the
                            // newest sample lands on the right border.
                            val start = historySize - windowSize

                            // Draw Gear graph
                            gearPath.reset()
                            gearAreaPath.reset()
                            // Seeded with the bottom-left corner and overwritten on every pass, so
                            // after the loop they hold the newest point.
                            var lastGearX = offset
                            var lastGearY = height

                            for (i in 0 until windowSize) {
                                val sampleIndex = start + i
                                // Clamping keeps out-of-range gears inside the plot; the shift
                                // detection below reads the raw values instead.
                                val g = history.getGear(sampleIndex).coerceIn(0, 8)
                                val x = offset + i * xStep
                                val y = height * (1f - (g - minGear) / (maxGear - minGear))

                                // The area path starts on the baseline and rises to the first
                                // point so its fill reaches the bottom edge.
                                if (i == 0) {
                                    gearPath.moveTo(x, y)
                                    gearAreaPath.moveTo(x, height)
                                    gearAreaPath.lineTo(x, y)
                                } else {
                                    // Step line
                                    gearPath.lineTo(x, lastGearY)
                                    gearPath.lineTo(x, y)

                                    // Each step runs flat at the old gear height to the new x and
                                    // then vertically to the new gear, and the area path follows
                                    // the same outline as the line.
                                    gearAreaPath.lineTo(x, lastGearY)
                                    gearAreaPath.lineTo(x, y)
                                }
                                lastGearX = x
                                lastGearY = y
                            }

                            // Close gear area
                            gearAreaPath.lineTo(lastGearX, height)
                            // Drops from the newest point to the baseline; close then runs along
                            // the bottom back to where the area started.
                            gearAreaPath.close()

                            // Draw gear area
                            drawPath(
                                path = gearAreaPath,
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF38BDF8).copy(alpha = 0.35f),
                                        Color(0xFF38BDF8).copy(alpha = 0.05f)
                                    )
                                )
                            )

                            // Draw gear line
                            drawPath(
                                path = gearPath,
                                color = Color(0xFF38BDF8),
                                style = Stroke(width = 2.dp.toPx())
                            )

                            // Draw circle for current gear value at right edge
                            drawCircle(
                                color = Color(0xFF38BDF8),
                                radius = 4.dp.toPx(),
                                center = Offset(lastGearX, lastGearY)
                            )
                            // A small white dot inside the blue ring marks the newest sample at
                            // the right end of the line.
                            drawCircle(
                                color = Color.White,
                                radius = 2.dp.toPx(),
                                center = Offset(lastGearX, lastGearY)
                            )

                            // Draw shift markers over the path, with a ±1% tolerance around the target RPM
                            val thresholdPct = 0.01f

                            // Compares neighbouring pairs inside the visible window, so a shift is
                            // only marked once both of its samples are on screen.
                            for (i in 1 until windowSize) {
                                val sampleIndex = start + i
                                val prevGear = history.getGear(sampleIndex - 1)
                                val currGear = history.getGear(sampleIndex)

                                // Detect upshift event
                                if (prevGear in 1..7 && currGear > prevGear) {
                                    // Only upshifts out of gears 1 to 7 count; downshifts,
                                    // repeated gears and shifts out of neutral get no marker.
                                    var shiftRpm = 0f
                                    // Scan up to 15 samples (approx 0.25s) back to find the peak RPM before the shift
                                    val lookBehindWindow = 15
                                    var peakRpm = 0f
                                    val lookBehindBoundary = max(0, sampleIndex - lookBehindWindow)

                                    // Walks back from the last sample before the shift, up to 15
                                    // samples, keeping the highest RPM seen while the gear still
                                    // equals prevGear; it stops at the first sample in another
                                    // gear and may look at samples to the left of the visible
                                    // window.
                                    for (k in (sampleIndex - 1) downTo lookBehindBoundary) {
                                        if (history.getGear(k) == prevGear) {
                                            val rpmVal = history.getRpm(k)
                                            if (rpmVal > peakRpm) {
                                                peakRpm = rpmVal
                                            }
                                        } else {
                                            break // reached an earlier gear
                                        }
                                    }

                                    // When no sample in the old gear had a positive RPM, the RPM
                                    // just before the shift is used, then the RPM at the shift; if
                                    // all are zero, no marker is drawn.
                                    if (peakRpm > 0f) {
                                        shiftRpm = peakRpm
                                    } else {
                                        shiftRpm = history.getRpm(sampleIndex - 1)
                                        if (shiftRpm <= 0f) {
                                            shiftRpm = history.getRpm(sampleIndex)
                                        }
                                    }

                                    if (shiftRpm > 0f) {
                                        // Car id and rev thresholds come from the last sample in
                                        // the old gear, so the target matches the car and gear
                                        // that were running when the shift happened.
                                        val carId = history.getCarId(sampleIndex - 1)
                                        val warningRpm = history.getRevWarningRpm(sampleIndex - 1)
                                        val limitRpm = history.getRevLimitRpm(sampleIndex - 1)

                                        // Lookup specialized mapped optimal RPM
                                        val mappedOptimalRpm = GrCarShiftData.optimalShiftRpms[carId]?.get(prevGear)?.toFloat()

                                        // Target RPM: Mapped value -> Warning RPM -> Limit RPM -> fallback default
                                        val targetRpm = mappedOptimalRpm
                                            ?: if (warningRpm > 0) warningRpm.toFloat()
                                            else if (limitRpm > 0) limitRpm * 0.98f
                                            else 7500f

                                        // With a target of 7500 the green band is 7425 to 7575; a
                                        // shift at 7600 turns red, 7500 green and 7400 blue, and
                                        // with no mapped or warning value a limit of 8000 gives a
                                        // target of 7840.
                                        val underThreshold = targetRpm * (1f - thresholdPct)
                                        val overThreshold = targetRpm * (1f + thresholdPct)

                                        // Classify shift timing
                                        val tintColor = when {
                                            shiftRpm > overThreshold -> Color(0xFFEF4444) // Late: red
                                            shiftRpm >= underThreshold -> Color(0xFF22C55E) // On target: green
                                            else -> Color(0xFF3B82F6) // Early: blue
                                        }

                                        // Shift change coordinate
                                        val x = offset + i * xStep
                                        // The node sits at the x of the first sample in the new
                                        // gear but at the old gear's height, which is the corner
                                        // where the step line leaves the old gear.
                                        val yPrev = height * (1f - (prevGear - minGear) / (maxGear - minGear))

                                        // Draw colored shift event node
                                        drawCircle(
                                            color = tintColor,
                                            radius = 4.5f * scale.dp.toPx(),
                                            center = Offset(x, yPrev)
                                        )
                                        // Radii are scale times a dp value, so markers grow and
                                        // shrink with the card height.
                                        drawCircle(
                                            color = Color.White,
                                            radius = 1.5f * scale.dp.toPx(),
                                            center = Offset(x, yPrev)
                                        )

                                        // Draw the shift RPM label above the marker
                                        val displayRpm = shiftRpm.roundToInt().toString()
                                        val paddingPx = 4.dp.toPx()
                                        val labelFontSize = (9 * scale).sp
                                        val labelStyleShift = TextStyle(
                                            color = tintColor,
                                            fontSize = labelFontSize,
                                            fontWeight = FontWeight.Bold
                                        )

                                        // Measured again for every marker on every frame, since
                                        // the label's size is needed to center and clamp it.
                                        val measuredText = textMeasurer.measure(displayRpm, labelStyleShift)
                                        val textWidth = measuredText.size.width.toFloat()
                                        val textHeight = measuredText.size.height.toFloat()

                                        // Calculate text box position, clamping within screen boundaries
                                        val textX = (x - textWidth / 2f).coerceIn(paddingPx, width - textWidth - paddingPx)

                                        // Draw label above the gray step, clamped safely within Canvas top
                                        val labelY = yPrev - textHeight - (5 * scale).dp.toPx()
                                        // Labels that would start less than 2dp from the top, for
                                        // example for a shift out of gear 8 where yPrev is 0, are
                                        // moved below the node.
                                        val drawLabelY = if (labelY < 2.dp.toPx()) yPrev + (5 * scale).dp.toPx() else labelY

                                        // Draw subtle backdrop rect
                                        drawRoundRect(
                                            color = Color(0xDD0F172A),
                                            topLeft = Offset(textX - 3.dp.toPx(), drawLabelY - (1.dp.toPx())),
                                            size = Size(textWidth + 6.dp.toPx(), textHeight + 2.dp.toPx()),
                                            cornerRadius = CornerRadius(3.dp.toPx())
                                        )
                                        // The fill and the outline share the same rectangle,
                                        // padded 3dp on each side and 1dp vertically around the
                                        // text, so the outline frames the dark backdrop exactly.
                                        drawRoundRect(
                                            color = tintColor.copy(alpha = 0.6f),
                                            topLeft = Offset(textX - 3.dp.toPx(), drawLabelY - (1.dp.toPx())),
                                            size = Size(textWidth + 6.dp.toPx(), textHeight + 2.dp.toPx()),
                                            cornerRadius = CornerRadius(3.dp.toPx()),
                                            style = Stroke(1.dp.toPx())
                                        )

                                        // Drawn last so the text sits on top of its backdrop.
                                        drawText(
                                            textMeasurer = textMeasurer,
                                            text = displayRpm,
                                            topLeft = Offset(textX, drawLabelY),
                                            style = labelStyleShift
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
}
