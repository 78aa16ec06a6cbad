/*
 * Draws a card that plots throttle and brake pedal values from an InputHistoryBuffer as two line
 * traces over a history window the user can change. The window length in seconds lives in local
 * state, set by the slider. It sets both the title and how many of the newest buffered samples the
 * Canvas plots, at 60 samples per second. Each redraw rebuilds two remembered Paths from the
 * buffer, aligns them to the right edge, and writes the live provider values as percent labels at
 * the trace tips. LocalUncMode moves larger live readouts into the card body and tightens the
 * spacing.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fractions of the canvas height measured from the top, so 0.25 marks the 75% input level because
 * y grows downward.
 */
private val TIMELINE_GRID_LINES = floatArrayOf(0.25f, 0.50f, 0.75f)

/**
 * Index-aligned with TIMELINE_GRID_LINES, so the line at fraction 0.25 gets "75%" and 0.75 gets
 * "25%"; both arrays must keep the same length and order.
 */
private val TIMELINE_GRID_LABELS = arrayOf("75%", "50%", "25%")

/**
 * Real-time throttle and brake input trace over an adjustable history window.
 */
@Composable
fun InputTimelineCard(
    modifier: Modifier = Modifier,
    history: InputHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentThrottleProvider: () -> Float,
    currentBrakeProvider: () -> Float,
    isTcsActiveProvider: () -> Boolean = { false },
    isAbsActiveProvider: () -> Boolean = { false },
    showTimeRangeSlider: Boolean = true,
    defaultHistoryWindowS: Float = 5f,
    extraHeaderContent: (@Composable RowScope.() -> Unit)? = null
) {
    // Keyed on defaultHistoryWindowS, so a caller passing a new default discards the slider value;
    // otherwise slider changes survive recomposition.
    var historyWindowS by remember(defaultHistoryWindowS) { mutableStateOf(defaultHistoryWindowS) }

    // The title truncates the window, so a slider value of 7.8 shows as "(7s)".
    DashboardCard(
        modifier = modifier,
        title = "Pedal Inputs History (${historyWindowS.toInt()}s)",
        headerContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header readouts use a fixed scale of 0.85, giving 12 * 0.85 = 10.2sp text
                // whatever the card height.
                RealtimeText("Thr", currentThrottleProvider, Color.Green, 0.85f)
                // The badge is shown only while the provider returns true on this composition.
                if (isTcsActiveProvider()) {
                    Text(
                        text = "TCS",
                        modifier = Modifier
                            .background(Color(0x33F59E0B), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color(0xFFF59E0B),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                RealtimeText("Brk", currentBrakeProvider, Color.Red, 0.85f)
                if (isAbsActiveProvider()) {
                    Text(
                        text = "ABS",
                        modifier = Modifier
                            .background(Color(0x3338BDF8), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color(0xFF38BDF8),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        },
        actions = {
            Text("Time ->", color = Color.Gray, fontSize = 10.sp)
            extraHeaderContent?.invoke(this)
        }
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // isUncMode swaps the inline header-sized readouts for larger ones in the body and
            // removes the "Time Range:" caption.
            val isUncMode = LocalUncMode.current
            // Scale text and spacing with the available height
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5f)

            // The wider 4 * scale gap is used only when the slider row is shown outside UNC mode;
            // otherwise 2 * scale.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(
                    if (!isUncMode && showTimeRangeSlider) (4 * scale).dp else (2 * scale).dp
                ),
                horizontalAlignment = Alignment.Start
            ) {
                if (showTimeRangeSlider) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (!isUncMode) {
                            Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                        }
                        // The slider keeps the window between 2 and 30 seconds, which keeps
                        // maxSize at 120 samples or more so the stepX divisor never reaches zero.
                        BorderedSlider(
                            historyWindowS,
                            { historyWindowS = it },
                            Modifier.weight(1f),
                            2f..30f
                        )
                        Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                    }
                }

                // In UNC mode the readouts use 1.6 * scale, so at scale 1 they render at 19.2sp.
                if (isUncMode) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy((20 * scale).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RealtimeText("Thr", currentThrottleProvider, Color.Green, scale * 1.6f)
                        RealtimeText("Brk", currentBrakeProvider, Color.Red, scale * 1.6f)
                    }
                }

                val colors = LocalDashboardColors.current
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colors.innerSurface, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(6.dp))
                ) {
                    // The Paths are remembered so each frame reuses the same objects; they are
                    // reset before being rebuilt below.
                    val throttlePath = remember { Path() }
                    val brakePath = remember { Path() }
                    val textMeasurer = rememberTextMeasurer()
                    // The text styles are rebuilt only when scale changes, not on every redraw.
                    val labelStyle = remember(scale) {
                        TextStyle(color = Color(0x66FFFFFF), fontSize = (8 * scale).sp)
                    }
                    val throttleTipStyle = remember(scale) {
                        TextStyle(color = Color.Green, fontSize = (8 * scale).sp, fontWeight = FontWeight.Bold)
                    }
                    val brakeTipStyle = remember(scale) {
                        TextStyle(color = Color.Red, fontSize = (8 * scale).sp, fontWeight = FontWeight.Bold)
                    }

                    Canvas(modifier = Modifier.fillMaxSize().padding(vertical = 4.dp)) {
                        // Read so the canvas redraws whenever the history buffer changes
                        historyVersionProvider()
                        // The live values are read inside the draw block, so they label the trace
                        // tips for this frame and may differ from the last buffered sample.
                        val currentThrottle = currentThrottleProvider()
                        val currentBrake = currentBrakeProvider()
                        val width = size.width
                        val height = size.height

                        val gridColor = Color(0x15FFFFFF)
                        val gridStroke = 1.dp.toPx()
                        // With a height of 200px the grid lines fall at y = 50, 100 and 150.
                        for (fraction in TIMELINE_GRID_LINES) {
                            drawLine(
                                gridColor,
                                Offset(0f, height * fraction),
                                Offset(width, height * fraction),
                                strokeWidth = gridStroke
                            )
                        }

                        // Labels sit 4dp from the left edge and are lifted 6dp so their text
                        // straddles the line they name.
                        val labelX = 4.dp.toPx()
                        val labelYOffset = 6.dp.toPx()
                        for (gIdx in TIMELINE_GRID_LINES.indices) {
                            val fraction = TIMELINE_GRID_LINES[gIdx]
                            drawText(
                                textMeasurer,
                                TIMELINE_GRID_LABELS[gIdx],
                                topLeft = Offset(labelX, height * fraction - labelYOffset),
                                style = labelStyle
                            )
                        }

                        val historySize = history.size
                        // Samples that fit in the window at 60 per second
                        val maxSize = (historyWindowS * 60).toInt()
                        val itemsToDraw = minOf(historySize, maxSize)
                        // At least two samples are needed to form a line segment; with fewer, no
                        // trace or tip label is drawn.
                        if (itemsToDraw >= 2) {
                            // Spacing is based on the full window, not on the sample count, so a
                            // partly filled buffer is drawn at the same time scale. With a width
                            // of 299px and maxSize 300, stepX is 1px.
                            val stepX = width / (maxSize - 1)
                            // The trace is right-aligned. Continuing the example, 100 samples
                            // start at x = 299 - 99 = 200 and grow leftward as data arrives.
                            val startX = width - (itemsToDraw - 1) * stepX
                            // The drawn samples are the last itemsToDraw indices of the buffer.
                            val startIdx = historySize - itemsToDraw

                            throttlePath.reset()
                            brakePath.reset()
                            // A value of 0 maps to the bottom and 100 to the top; with height 200
                            // a throttle of 25 gives y = 150.
                            val firstThrottleY = height - history.getThrottle(startIdx) / 100f * height
                            throttlePath.moveTo(startX, firstThrottleY)
                            val firstBrakeY = height - history.getBrake(startIdx) / 100f * height
                            brakePath.moveTo(startX, firstBrakeY)
                            for (i in 1 until itemsToDraw) {
                                val x = startX + i * stepX
                                val idx = startIdx + i
                                val throttleY = height - history.getThrottle(idx) / 100f * height
                                throttlePath.lineTo(x, throttleY)
                                val brakeY = height - history.getBrake(idx) / 100f * height
                                brakePath.lineTo(x, brakeY)
                            }

                            // lastX works out to the canvas width, so both tip labels hang off the
                            // right edge.
                            val lastX = startX + (itemsToDraw - 1) * stepX
                            val stroke2Px = Stroke(width = 2.dp.toPx())
                            drawPath(throttlePath, Color.Green, style = stroke2Px)
                            drawPath(brakePath, Color.Red, style = stroke2Px)

                            // The same 0 to 100 mapping as the traces, written as height * (1 -
                            // v/100).
                            val throttleTipY = height * (1f - currentThrottle / 100f)
                            val brakeTipY = height * (1f - currentBrake / 100f)

                            // Throttle value above the line tip
                            val throttleText = "${currentThrottle.toInt()}%"
                            val throttleTextLayoutResult = textMeasurer.measure(throttleText, throttleTipStyle)
                            val throttleTextWidth = throttleTextLayoutResult.size.width.toFloat()
                            val throttleTextHeight = throttleTextLayoutResult.size.height.toFloat()
                            // The throttle label sits left of the tip and above it, clamped to y ≥
                            // 0 so it stays visible at 100% throttle.
                            drawText(
                                textMeasurer,
                                throttleText,
                                topLeft = Offset(
                                    (lastX - throttleTextWidth - 4.dp.toPx()).coerceAtLeast(0f),
                                    (throttleTipY - throttleTextHeight - 2.dp.toPx()).coerceAtLeast(0f)
                                ),
                                style = throttleTipStyle
                            )

                            // Brake value below the line tip
                            val brakeText = "${currentBrake.toInt()}%"
                            val brakeTextLayoutResult = textMeasurer.measure(brakeText, brakeTipStyle)
                            val brakeTextWidth = brakeTextLayoutResult.size.width.toFloat()
                            val brakeTextHeight = brakeTextLayoutResult.size.height.toFloat()
                            // The brake label sits 2dp below the tip and is clamped so its bottom
                            // never passes the canvas height; at 0% brake it rests against the
                            // bottom edge.
                            drawText(
                                textMeasurer,
                                brakeText,
                                topLeft = Offset(
                                    (lastX - brakeTextWidth - 4.dp.toPx()).coerceAtLeast(0f),
                                    (brakeTipY + 2.dp.toPx()).coerceAtMost(height - brakeTextHeight)
                                ),
                                style = brakeTipStyle
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a labelled live value with the fraction truncated, so 47.9 becomes "Thr: 47%", at 12 *
 * scale sp.
 */
@Composable
private fun RealtimeText(label: String, valueProvider: () -> Float, color: Color, scale: Float) {
    val value = valueProvider()
    Text("${label}: ${value.toInt()}%", color = color, fontSize = (12 * scale).sp, fontWeight = FontWeight.Bold)
}
