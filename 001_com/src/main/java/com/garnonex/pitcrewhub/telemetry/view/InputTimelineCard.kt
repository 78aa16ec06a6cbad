/*
 * Draws a live pedal-input card: a slider picks a history window of 2 to 30 seconds, a header row
 * shows the current throttle and brake percentages, and a canvas plots the newest samples from an
 * InputHistoryBuffer as filled green and red traces on a 0 to 100 percent scale. The buffer is
 * read by index through getThrottle and getBrake, and the newest entry is drawn at the right edge.
 * Draw work runs inside the Canvas lambda, which reads the version and value providers there, so
 * the graph is rebuilt on every draw pass into four reused Path objects.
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
import kotlin.math.min

/**
 * Throttle and brake values, both from the buffer and from the providers, are treated as
 * percentages where 0 maps to the bottom of the graph and 100 to the top.
 */
@Composable
fun InputTimelineCard(
    modifier: Modifier = Modifier,
    history: InputHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentThrottleProvider: () -> Float,
    currentBrakeProvider: () -> Float
) {
    // Local UI state that survives recomposition; it sets both the title text and how many samples
    // the graph spans.
    var historyWindowS by remember { mutableStateOf(10f) } // Default to 10 seconds
    val title = "Pedal Inputs History (${historyWindowS.toInt()}s)"
    
    DashboardCard(modifier, title) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Dividing Dp by Dp yields a plain Float, so a 360dp tall card gives 2.0 and 10sp
            // labels become 20sp; the clamp keeps very small or very large cards readable.
            val scale = (maxHeight / 180.dp).coerceIn(0.4f, 5f)
            
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy((4 * scale).dp)
            ) {
                // Controls: Zoom and Real-time values
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                    // Moving the slider writes the state above, which recomposes the title and
                    // changes windowSize on the next draw.
                    BorderedSlider(
                        value = historyWindowS,
                        onValueChange = { historyWindowS = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 2f..30f
                    )
                    Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                }
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // RealtimeText calls its provider during composition, unlike the canvas,
                        // which calls the same providers at draw time.
                        RealtimeText("Thr", currentThrottleProvider, Color.Green, scale)
                        RealtimeText("Brk", currentBrakeProvider, Color.Red, scale)
                    }
                    Text("Time ->", color = Color.Gray, fontSize = (10 * scale).sp)
                }

                // Graph
                val throttlePath = remember { Path() }
                val throttleAreaPath = remember { Path() }
                val brakePath = remember { Path() }
                val brakeAreaPath = remember { Path() }
                val textMeasurer = rememberTextMeasurer()
                
                // The weight gives the graph all the height left over after the two control rows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                        .border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(6.dp))
                ) {
                    // The vertical padding makes h the height inside the padding, so 0% and 100%
                    // land 4dp inside the box edges.
                    Canvas(modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 4.dp)
                    ) {
                        // The returned number is thrown away; only the read matters, because a
                        // state read inside the draw lambda makes Compose redraw when it changes.
                        historyVersionProvider() // Access history version to trigger redraws when history changes
                        val currentThrottle = currentThrottleProvider()
                        val currentBrake = currentBrakeProvider()
                        
                        val w = size.width
                        val h = size.height
                        
                        // Draw horizontal grid lines
                        val gridColor = Color(0x15FFFFFF)
                        // Screen y grows downward, so the line at 0.25 of the height is the 75%
                        // level, which is why the labels below are written in reverse order.
                        listOf(0.25f, 0.5f, 0.75f).forEach { ratio ->
                            val y = h * ratio
                            drawLine(
                                color = gridColor,
                                start = Offset(0f, y),
                                end = Offset(w, y),
                                strokeWidth = 1.dp.toPx()
                            )
                        }

                        // Draw percentage labels for grid lines
                        val labelStyle = TextStyle(
                            color = Color(0x66FFFFFF),
                            fontSize = (8 * scale).sp
                        )
                        // Shifting the label up 6dp puts it roughly centred on its grid line, 4dp
                        // in from the left edge.
                        drawText(
                            textMeasurer,
                            "75%",
                            topLeft = Offset(4.dp.toPx(), h * 0.25f - 6.dp.toPx()),
                            style = labelStyle
                        )
                        drawText(
                            textMeasurer,
                            "50%",
                            topLeft = Offset(4.dp.toPx(), h * 0.5f - 6.dp.toPx()),
                            style = labelStyle
                        )
                        drawText(
                            textMeasurer,
                            "25%",
                            topLeft = Offset(4.dp.toPx(), h * 0.75f - 6.dp.toPx()),
                            style = labelStyle
                        )

                        val count = history.size
                        // A 10 second window gives 600 slots; since the slider floor is 2, this is
                        // never below 120.
                        val windowSize = (historyWindowS * 60).toInt() // Assuming 60Hz
                        // When the buffer holds fewer samples than the window, only the samples
                        // present are drawn.
                        val itemsToDraw = min(count, windowSize)

                        // At least two points are needed to form a line segment; with zero or one
                        // sample only the grid and labels are drawn.
                        if (itemsToDraw >= 2) {
                            // Spacing comes from the full window, not the sample count, so the
                            // horizontal scale stays fixed. Example: w = 600px and windowSize =
                            // 600 gives stepX of about 1.0017px; with 300 samples startX is about
                            // 300.5px, so the trace fills only the right half.
                            val stepX = w / (windowSize - 1)
                            // Right-align the samples so the newest one sits at the right edge
                            val startX = w - (itemsToDraw - 1) * stepX
                            // The last itemsToDraw entries are used, so index count - 1 ends up at
                            // the right edge.
                            val startIdx = count - itemsToDraw

                            throttlePath.reset()
                            throttleAreaPath.reset()
                            brakePath.reset()
                            brakeAreaPath.reset()
                            
                            // Example: with h = 200 and a throttle of 40, y = 200 - 0.4 * 200 =
                            // 120.
                            val firstThrottleY = h - (history.getThrottle(startIdx) / 100f) * h
                            throttlePath.moveTo(startX, firstThrottleY)
                            // The fill path starts on the bottom edge and rises to the first point
                            // so that closing it later encloses the area under the trace.
                            throttleAreaPath.moveTo(startX, h)
                            throttleAreaPath.lineTo(startX, firstThrottleY)

                            val firstBrakeY = h - (history.getBrake(startIdx) / 100f) * h
                            brakePath.moveTo(startX, firstBrakeY)
                            brakeAreaPath.moveTo(startX, h)
                            brakeAreaPath.lineTo(startX, firstBrakeY)
                            
                            // Each step advances one stepX and one buffer index, extending the
                            // outline and its fill polygon with the same point.
                            for (i in 1 until itemsToDraw) {
                                val x = startX + i * stepX
                                val idx = startIdx + i

                                val throttleY = h - (history.getThrottle(idx) / 100f) * h
                                throttlePath.lineTo(x, throttleY)
                                throttleAreaPath.lineTo(x, throttleY)

                                val brakeY = h - (history.getBrake(idx) / 100f) * h
                                brakePath.lineTo(x, brakeY)
                                brakeAreaPath.lineTo(x, brakeY)
                            }
                            
                            // Because startX was computed backward from w, endX works out to w up
                            // to float rounding.
                            val endX = startX + (itemsToDraw - 1) * stepX
                            // Dropping to the bottom edge before closing returns the polygon along
                            // the baseline to its starting corner.
                            throttleAreaPath.lineTo(endX, h)
                            throttleAreaPath.close()
                            brakeAreaPath.lineTo(endX, h)
                            brakeAreaPath.close()

                            // Draw filled areas and lines
                            drawPath(path = throttleAreaPath, color = Color.Green.copy(alpha = 0.12f))
                            drawPath(path = throttlePath, color = Color.Green, style = Stroke(width = 2.dp.toPx()))
                            
                            drawPath(path = brakeAreaPath, color = Color.Red.copy(alpha = 0.12f))
                            drawPath(path = brakePath, color = Color.Red, style = Stroke(width = 2.dp.toPx()))
                            
                            // Draw current value indicators at the right edge
                            val throttleTipY = h * (1f - currentThrottle / 100f)
                            val brakeTipY = h * (1f - currentBrake / 100f)
                            
                            val throttleTipStyle = TextStyle(color = Color.Green, fontSize = (8*scale).sp, fontWeight = FontWeight.Bold)
                            val throttleText = "${currentThrottle.toInt()}%"
                            val throttleTextLayoutResult = textMeasurer.measure(throttleText, throttleTipStyle)
                            val throttleTextWidth = throttleTextLayoutResult.size.width.toFloat()
                            val throttleTextHeight = throttleTextLayoutResult.size.height.toFloat()
                            // The throttle label sits just above its tip and ends 4dp left of the
                            // right edge; the clamp stops it from leaving the top of the canvas at
                            // high values.
                            drawText(
                                textMeasurer,
                                throttleText,
                                topLeft = Offset(
                                    x = (endX - throttleTextWidth - 4.dp.toPx()).coerceAtLeast(0f),
                                    y = (throttleTipY - throttleTextHeight - 2.dp.toPx()).coerceAtLeast(0f)
                                ),
                                style = throttleTipStyle
                            )

                            val brakeTipStyle = TextStyle(color = Color.Red, fontSize = (8*scale).sp, fontWeight = FontWeight.Bold)
                            val brakeText = "${currentBrake.toInt()}%"
                            val brakeTextLayoutResult = textMeasurer.measure(brakeText, brakeTipStyle)
                            val brakeTextWidth = brakeTextLayoutResult.size.width.toFloat()
                            val brakeTextHeight = brakeTextLayoutResult.size.height.toFloat()
                            // The brake label sits below its tip instead, so the two labels tend
                            // to separate, and it is clamped so it never runs off the bottom at
                            // low values.
                            drawText(
                                textMeasurer,
                                brakeText,
                                topLeft = Offset(
                                    x = (endX - brakeTextWidth - 4.dp.toPx()).coerceAtLeast(0f),
                                    y = (brakeTipY + 2.dp.toPx()).coerceAtMost(h - brakeTextHeight)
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

@Composable
private fun RealtimeText(label: String, valueProvider: () -> Float, color: Color, scale: Float) {
    val value = valueProvider()
    // toInt truncates rather than rounds, so 99.9 is shown as 99%.
    Text("$label: ${value.toInt()}%", color = color, fontSize = (12*scale).sp, fontWeight = FontWeight.Bold)
}
