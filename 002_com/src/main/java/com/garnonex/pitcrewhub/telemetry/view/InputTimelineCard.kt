/*
 * Draws a card that shows throttle and brake history as two line graphs over a time window the
 * user sets with a slider, along with live percentage readouts. The window length is local
 * composable state. The canvas turns it into a sample count and reads that many of the newest
 * entries from the history buffer. The draw lambda calls the version, throttle and brake providers
 * itself, so it picks up new values when it redraws. Text sizes and spacing scale with the card's
 * height.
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
 * Fractions of the chart height, measured down from the top edge. Because the y axis is inverted,
 * 0.25 marks the 75% input level.
 */
private val TIMELINE_GRID_LINES = floatArrayOf(0.25f, 0.5f, 0.75f)
/**
 * Paired by index with TIMELINE_GRID_LINES, so both arrays must keep the same length and order.
 */
private val TIMELINE_GRID_LABELS = arrayOf("75%", "50%", "25%")

@Composable
fun InputTimelineCard(
    modifier: Modifier = Modifier,
    history: InputHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentThrottleProvider: () -> Float,
    currentBrakeProvider: () -> Float
) {
    // Window length in seconds, starting at 5 and limited by the slider to 2 to 30. The canvas
    // multiplies it by 60 to get the number of samples shown.
    var historyWindowS by remember { mutableStateOf(5f) }

    DashboardCard(
        modifier = modifier,
        title = "Pedal Inputs History (${historyWindowS.toInt()}s)"
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            val availableHeight = this.maxHeight
            // Scale relative to a 180dp reference height
            val scale = (availableHeight.value / 180f).coerceIn(0.4f, 5f)
            
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy((if (isUncMode) 2f else 4f) * scale.dp)
            ) {
                // Controls Row - the "Time Range:" label is only shown outside UNC mode
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (!isUncMode) {
                        Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                    }
                    BorderedSlider(
                        value = historyWindowS,
                        onValueChange = { historyWindowS = it },
                        valueRange = 2f..30f,
                        modifier = Modifier.weight(1f)
                    )
                    Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                }

                // Real-time Legend + Time Ruler
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((if (isUncMode) 24f else 16f) * scale.dp), 
                        verticalAlignment = Alignment.Top
                    ) {
                        // In UNC mode the readouts are enlarged by 1.6 to compensate for the
                        // hidden labels.
                        RealtimeText("Thr", currentThrottleProvider, Color.Green, if (isUncMode) scale * 1.6f else scale)
                        RealtimeText("Brk", currentBrakeProvider, Color.Red, if (isUncMode) scale * 1.6f else scale)
                    }
                    if (!isUncMode) {
                        Text("Time ->", color = Color.Gray, fontSize = (10 * scale).sp)
                    }
                }

                // Chart Area
                val colors = LocalDashboardColors.current
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colors.innerSurface, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(6.dp))
                ) {
                    // Reusable drawing objects, kept across frames
                    val throttlePath = remember { Path() }
                    val brakePath = remember { Path() }
                    
                    val textMeasurer = rememberTextMeasurer()
                    
                    // These styles depend only on scale, so they are rebuilt only when the card's
                    // height changes the scale.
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
                        // Read the version so the canvas redraws when the history changes
                        @Suppress("UNUSED_EXPRESSION")
                        historyVersionProvider()
                        
                        // Both values are read inside the draw phase and used only for the tip
                        // labels, not for the plotted lines.
                        val currentThrottle = currentThrottleProvider()
                        val currentBrake = currentBrakeProvider()
                        
                        val w = size.width
                        val h = size.height
                        
                        // Background Grid
                        val gridColor = Color(0x15FFFFFF)
                        val gridStroke = 1.dp.toPx()
                        // Horizontal guides at 25%, 50% and 75% of the height, all drawn before
                        // the data so the curves sit on top.
                        for (pct in TIMELINE_GRID_LINES) {
                             drawLine(gridColor, Offset(0f, h * pct), Offset(w, h * pct), gridStroke)
                        }
                        
                        val labelX = 4.dp.toPx()
                        val labelYOffset = 6.dp.toPx()
                        for (gIdx in TIMELINE_GRID_LINES.indices) {
                            val pct = TIMELINE_GRID_LINES[gIdx]
                            val label = TIMELINE_GRID_LABELS[gIdx]
                            // Each label sits 6dp above its line at the left edge. With h = 200,
                            // the "75%" label is drawn at y = 44.
                            drawText(textMeasurer, label, Offset(labelX, h * pct - labelYOffset), style = labelStyle)
                        }

                        // Data Drawing
                        val size = history.size
                        // For example, a 5s window gives 300 samples and a 30s window gives 1800.
                        // Fewer entries than that means only part of the width is filled.
                        val maxSamples = (historyWindowS * 60).toInt()
                        val pointsToDraw = minOf(size, maxSamples)
                        
                        // A path needs at least two points, and this also keeps maxSamples - 1
                        // from being zero when the divisor is used below.
                        if (pointsToDraw >= 2) {
                            // stepX depends only on the window length; the available data
                            // is right-aligned within the full width.
                            val stepX = w / (maxSamples - 1)
                            val xOffset = w - (pointsToDraw - 1) * stepX
                            // Takes the last pointsToDraw indices, so the rightmost point is
                            // buffer index size − 1 and older entries outside the window are
                            // skipped.
                            val startIndex = size - pointsToDraw

                            throttlePath.reset()
                            brakePath.reset()
                            
                            // Start at first visible point
                            throttlePath.moveTo(xOffset, h - (history.getThrottle(startIndex) / 100f * h))
                            // Values are treated as 0–100 percent and mapped with y = h − v/100 ×
                            // h. With h = 200, an input of 40 lands at y = 120. Values outside
                            // 0–100 are not clamped and draw past the edges.
                            brakePath.moveTo(xOffset, h - (history.getBrake(startIndex) / 100f * h))
                            
                            // Draw all remaining points
                            for (i in 1 until pointsToDraw) {
                                val x = xOffset + i * stepX
                                val throttleY = h - (history.getThrottle(startIndex + i) / 100f * h)
                                throttlePath.lineTo(x, throttleY)
                                val brakeY = h - (history.getBrake(startIndex + i) / 100f * h)
                                brakePath.lineTo(x, brakeY)
                            }
                            
                            // This equals xOffset + (pointsToDraw − 1) × stepX, which works out to
                            // w apart from float rounding. Both tip labels are anchored to this
                            // point.
                            val lastX = xOffset + (pointsToDraw - 1) * stepX
                            val strokeStyle = Stroke(2.dp.toPx())

                            drawPath(throttlePath, Color.Green, style = strokeStyle)
                            drawPath(brakePath, Color.Red, style = strokeStyle)
                            
                            // Clamping tip labels to stay inside the canvas bounds (especially vertical)
                            val throttleRefY = h * (1f - currentThrottle / 100f)
                            val brakeRefY = h * (1f - currentBrake / 100f)
                            
                            // Throttle tip label
                            val thrText = "${currentThrottle.toInt()}%"
                            val thrTextLayout = textMeasurer.measure(thrText, throttleTipStyle)
                            val thrTextW = thrTextLayout.size.width.toFloat()
                            val thrTextH = thrTextLayout.size.height.toFloat()
                            // The throttle label goes to the left of the line end and above its
                            // level. Clamping at 0 keeps a label at 100% from leaving the top edge
                            // or running off the left side.
                            val thrDrawX = (lastX - thrTextW - 4.dp.toPx()).coerceAtLeast(0f)
                            val thrDrawY = (throttleRefY - thrTextH - 2.dp.toPx()).coerceAtLeast(0f)
                            drawText(textMeasurer, thrText, Offset(thrDrawX, thrDrawY), style = throttleTipStyle)
                            
                            // Brake tip label
                            val brkText = "${currentBrake.toInt()}%"
                            val brkTextLayout = textMeasurer.measure(brkText, brakeTipStyle)
                            val brkTextW = brkTextLayout.size.width.toFloat()
                            val brkTextH = brkTextLayout.size.height.toFloat()
                            val brkDrawX = (lastX - brkTextW - 4.dp.toPx()).coerceAtLeast(0f)
                            // The brake label goes below its level, so it separates from the
                            // throttle label when both are equal. Clamping to h − height keeps a
                            // 0% label inside the bottom edge.
                            val brkDrawY = (brakeRefY + 2.dp.toPx()).coerceAtMost(h - brkTextH)
                            drawText(textMeasurer, brkText, Offset(brkDrawX, brkDrawY), style = brakeTipStyle)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads its provider during composition and truncates the value, so 99.9 shows as "99%". Size is
 * 12sp times the passed scale.
 */
@Composable
private fun RealtimeText(label: String, valueProvider: () -> Float, color: Color, scale: Float) {
    val value = valueProvider()
    Text("$label: ${value.toInt()}%", color = color, fontSize = (12 * scale).sp, fontWeight = FontWeight.Bold)
}
