/*
 * Draws a dashboard card with a line chart of recent steering angles, and shows the live angle
 * both in the header and as a label at the chart's tip. The visible window in seconds is local
 * state that an optional slider can set between 2 and 30 seconds. The canvas turns that window
 * into a sample count, taking 60 entries per second. It plots the newest entries so that they end
 * at the right edge. The vertical scale is chosen again on every draw from the largest absolute
 * angle visible, and two remembered Path objects are reset and rebuilt each time.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun SteeringHistoryCard(
    modifier: Modifier = Modifier,
    history: InputHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentSteeringAngleProvider: () -> Float,
    showTimeRangeSlider: Boolean = true,
    defaultHistoryWindowS: Float = 5f,
    extraHeaderContent: (@Composable RowScope.() -> Unit)? = null,
) {
    // The state is keyed on defaultHistoryWindowS, so a new default replaces whatever the slider
    // had set. Otherwise the value survives recomposition.
    var historyWindowS by remember(defaultHistoryWindowS) { mutableStateOf(defaultHistoryWindowS) }

    DashboardCard(
        modifier = modifier,
        title = "Wheel Angle History (${historyWindowS.toInt()}s)",
        headerTrailing = {
            val angle = currentSteeringAngleProvider()
            val degInt = angle.roundToInt()
            val dirPrefix = when {
                // Because of the ±1 thresholds after rounding, 1.4 shows "0°" and 2.6 shows "R
                // +3°". A negative value such as -3 shows "L -3°", since the minus sign comes from
                // degInt itself.
                degInt > 1 -> "R +$degInt°"
                degInt < -1 -> "L $degInt°"
                else -> "0°"
            }
            Text(dirPrefix,
                color = Color(0xFF38BDF8), fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        },
        headerRight = {
            Text("Time ->", color = Color.Gray, fontSize = 10.sp)
            if (extraHeaderContent != null) extraHeaderContent()
        }
    ) {
            // The constraints give maxHeight, which drives scale. Scale sizes the fonts and the
            // spacing below.
            BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 0.dp), contentAlignment = Alignment.Center) {
                // Scale is height relative to 180dp, clamped to 0.4..5. For example, a 90dp height
                // gives 0.5, and a 1000dp height gives 5.
                val scale = (maxHeight / 180.dp).coerceIn(0.4f, 5f)
                val isUncMode = LocalUncMode.current
                val colors = LocalDashboardColors.current

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(if (!isUncMode && showTimeRangeSlider) 4.dp * scale else 2.dp * scale),
                horizontalAlignment = Alignment.Start
            ) {
                // Time range slider row
                if (showTimeRangeSlider) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The label is left out when LocalUncMode is true, while the slider and
                        // the value text stay.
                        if (!isUncMode) Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                        BorderedSlider(
                            value = historyWindowS,
                            onValueChange = { v -> historyWindowS = v },
                            modifier = Modifier.weight(1f),
                            valueRange = 2f..30f
                        )
                        Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                    }
                }

                // Chart — fills remaining space
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colors.innerSurface, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(6.dp))
                ) {
                    // The paths are remembered so the same objects are reused on each draw. They
                    // are reset before being rebuilt below.
                    val steerPath = remember { Path() }
                    val fillPath = remember { Path() }
                    val textMeasurer = rememberTextMeasurer()
                    // These text styles are rebuilt only when scale changes.
                    val labelStyle = remember(scale) { TextStyle(color = Color(0x77FFFFFF), fontSize = (8 * scale).sp) }
                    val centerLabelStyle = remember(scale) { TextStyle(color = Color(0xAAFFFFFF), fontSize = (8 * scale).sp, fontWeight = FontWeight.Bold) }
                    val tipStyle = remember(scale) { TextStyle(color = Color(0xFF38BDF8), fontSize = (8.5f * scale).sp, fontWeight = FontWeight.Bold) }

                    Canvas(modifier = Modifier.fillMaxSize().padding(vertical = 4.dp)) {
                        // Angles are clamped to ±maxRangeDeg and use 46% of the height on each
                        // side of the centre, so the trace never touches the edges. Positive
                        // angles go up. For example, with range 150, height 200 and 75°, norm is
                        // 0.5 and y = 100 - 0.5*92 = 54.
                        fun steeringAngleToY(maxRangeDeg: Float, centerY: Float, height: Float, deg: Float): Float {
                            val norm = (deg / maxRangeDeg).coerceIn(-1f, 1f)
                            return centerY - norm * (height * 0.46f)
                        }

                        // Read so the canvas redraws when the history changes
                        val histVer = historyVersionProvider()
                        val currentAngle = currentSteeringAngleProvider()
                        val width = size.width
                        val height = size.height
                        val centerY = height * 0.5f

                        val historySize = history.size
                        // For example, a 5s window gives room for 300 entries. The value is never
                        // below 2, so the stepX divisor below is never zero.
                        val maxSize = max((historyWindowS * 60).toInt(), 2)
                        val itemsToDraw = kotlin.math.min(historySize, maxSize)
                        // This selects the newest itemsToDraw entries. With 1000 stored and 300
                        // allowed, drawing starts at index 700.
                        val startIdx = max(historySize - itemsToDraw, 0)

                        // Compute dynamic Y-axis divisions from current data
                        var peakAbs = kotlin.math.abs(currentAngle)
                        // The peak covers every visible sample as well as the live angle, so the
                        // scale also fits a current value that is not yet in the history.
                        for (i in 0 until itemsToDraw) {
                            val a = kotlin.math.abs(history.getSteering(startIdx + i))
                            if (a > peakAbs) peakAbs = a
                        }
                        // A peak of 180 selects 240 and a peak of 250 selects 360. Anything beyond
                        // the chosen range is clamped to the edge by steeringAngleToY.
                        val maxRangeDeg = when {
                            peakAbs > 200f -> 360f
                            peakAbs > 140f -> 240f
                            else -> 150f
                        }
                        // The labels show half the range: 75, 120 or 180 degrees.
                        val halfRangeDeg = (maxRangeDeg * 0.5f).roundToInt()

                        val labelYOffset = 6.dp.toPx()
                        val labelX = 4.dp.toPx()
                        val gridColor = Color(0x18FFFFFF)
                        val gridStroke = 1.dp.toPx()
                        val yHalfTop = height * 0.25f
                        val yHalfBot = height * 0.75f

                        // Grid lines: ±half range and center
                        drawLine(gridColor, Offset(0f, yHalfTop), Offset(width, yHalfTop), gridStroke)
                        drawLine(gridColor, Offset(0f, yHalfBot), Offset(width, yHalfBot), gridStroke)
                        drawLine(Color(0x55FFFFFF), Offset(0f, centerY), Offset(width, centerY), 1.2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f))

                        // Y-axis labels
                        drawText(textMeasurer, "R +$halfRangeDeg°", Offset(labelX, (yHalfTop - labelYOffset).coerceAtLeast(0f)), labelStyle)
                        drawText(textMeasurer, "0°", Offset(labelX, (centerY - labelYOffset).coerceAtLeast(0f)), centerLabelStyle)
                        // The bottom label is kept at least 10dp above the bottom edge, and the
                        // upper labels are kept at or below the top edge.
                        drawText(textMeasurer, "L -$halfRangeDeg°", Offset(labelX, (yHalfBot - labelYOffset).coerceAtMost(height - 10.dp.toPx())), labelStyle)

                        // A line needs at least two points. With fewer, only the grid and the axis
                        // labels are drawn.
                        if (itemsToDraw >= 2) {
                            // The spacing spreads maxSize points over the full width, so a partly
                            // filled window covers only the right-hand part. For example, with
                            // width 600 and 300 slots, stepX is about 2.007; 100 samples then
                            // start near x = 401.
                            val stepX = width / (maxSize - 1).toFloat()
                            val startX = width - (itemsToDraw - 1) * stepX

                            steerPath.reset()
                            fillPath.reset()
                            val firstY = steeringAngleToY(maxRangeDeg, centerY, height, history.getSteering(startIdx))
                            steerPath.moveTo(startX, firstY)
                            // The fill starts on the centre line, follows the trace, and returns
                            // to the centre at lastX. This closes the shaded area between the
                            // trace and zero.
                            fillPath.moveTo(startX, centerY)
                            fillPath.lineTo(startX, firstY)

                            for (i in 1 until itemsToDraw) {
                                val x = startX + i * stepX
                                val y = steeringAngleToY(maxRangeDeg, centerY, height, history.getSteering(startIdx + i))
                                steerPath.lineTo(x, y)
                                fillPath.lineTo(x, y)
                            }
                            // This always works out to the full width, so the newest sample sits
                            // on the right edge.
                            val lastX = startX + (itemsToDraw - 1) * stepX
                            fillPath.lineTo(lastX, centerY)
                            fillPath.close()

                            // The translucent fill is drawn first so the solid stroke stays on top
                            // of it.
                            drawPath(fillPath, Color(0xFF38BDF8).copy(alpha = 0.14f))
                            drawPath(steerPath, Color(0xFF38BDF8), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

                            // Tip label near current value
                            val tipY = steeringAngleToY(maxRangeDeg, centerY, height, currentAngle)
                            // The tip shows the live angle, which may differ from the last stored
                            // sample that the trace ends on.
                            val degInt = currentAngle.roundToInt()
                            // Positive values get an explicit plus sign, and negative values keep
                            // their own minus sign.
                            val tipText = if (degInt > 0) "+$degInt°" else "$degInt°"
                            val tipLayout = textMeasurer.measure(tipText, tipStyle)
                            val tipW = tipLayout.size.width.toFloat()
                            val tipH = tipLayout.size.height.toFloat()
                            // The label sits 4dp to the left of the newest point and is clamped at
                            // the left edge so it is not cut off when the window is narrow.
                            val tx = (lastX - tipW - 4.dp.toPx()).coerceAtLeast(0f)
                            // The label goes 2dp above the live angle's height and is clamped so
                            // it stays inside the canvas. The upper bound of the clamp never drops
                            // below zero, even when the label is taller than the canvas.
                            val ty = (tipY - tipH - 2.dp.toPx()).coerceIn(0f, (height - tipH).coerceAtLeast(0f))
                            drawText(textMeasurer, tipText, Offset(tx, ty), tipStyle)
                        }
                    }
                }
            }
            }
    }
}
