package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import kotlin.math.roundToInt

@Composable
fun DualPedalHistoryCard(
    lap1DataList: List<PeelDataFrame>,
    lap2DataList: List<PeelDataFrame>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth().height(200.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
    ) {
        Column(modifier = Modifier.padding(12.dp).fillMaxSize()) {
            Text(
                text = "Pedal Position (%)",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            DualLineChart(
                lap1DataList = lap1DataList,
                lap2DataList = lap2DataList,
                lap1FrameIndex = lap1FrameIndex,
                lap2FrameIndex = lap2FrameIndex,
                zoomWindowMs = zoomWindowMs,
                maxDurationMs = maxDurationMs,
                yExtractor = { _, frame -> (frame * 100).toFloat() },
                yMin = 0f,
                yMax = 100f
            )
        }
    }
}

@Composable
fun <T> DualLineChart(
    lap1DataList: List<T>,
    lap2DataList: List<T>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    yExtractor: (Int, T) -> Float,
    yMin: Float,
    yMax: Float,
    label: String = "",
    isStepChart: Boolean = false,
    splitHorizontally: Boolean = false
) {
    val textMeasurer = rememberTextMeasurer()
    // These paths are remembered so each redraw reuses them instead of allocating new ones.
    val path1 = remember { Path() }
    val path2 = remember { Path() }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
    ) {
        val width = size.width
        val height = size.height
        val range = (yMax - yMin).coerceAtLeast(0.1f) // Any range below 0.1 forced to 0.1 to avoid division by zero

        // Draw Y-axis labels (yMin at bottom, max at top)
        val yLabelCount = 4
        // Both halves are labelled with the same yMin..yMax scale.
        if (splitHorizontally) {
            // Two charts: Lap 1 top half, Lap 2 bottom half
            val halfHeight = height / 2f
            // Lap 1 labels (top half)
            for (i in 0..yLabelCount) {
                val y = halfHeight - (i * halfHeight / yLabelCount)
                // i = 0 is the bottom line, so values rise up the axis. With 0..100 this gives 0,
                // 25, 50, 75 and 100.
                val value = yMin + (i * range / yLabelCount)
                drawLine(
                    color = Color.DarkGray.copy(alpha = 0.3f),
                    start = Offset(0f, y),
                    end = Offset(width, y),
                    strokeWidth = 1f
                )
                drawText(
                    textMeasurer = textMeasurer,
                    text = value.roundToInt().toString(),
                    topLeft = Offset(-28.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = Color.Gray, fontSize = 9.sp)
                )
            }
            // Lap 2 labels (bottom half)
            for (i in 0..yLabelCount) {
                val y = height - (i * halfHeight / yLabelCount)
                val value = yMin + (i * range / yLabelCount)
                drawLine(
                    color = Color.DarkGray.copy(alpha = 0.3f),
                    start = Offset(0f, y),
                    end = Offset(width, y),
                    strokeWidth = 1f
                )
                drawText(
                    textMeasurer = textMeasurer,
                    text = value.roundToInt().toString(),
                    topLeft = Offset(-28.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = Color.Gray, fontSize = 9.sp)
                )
            }
            // Divider between charts
            drawLine(
                color = Color.Gray.copy(alpha = 0.5f),
                start = Offset(0f, halfHeight),
                end = Offset(width, halfHeight),
                strokeWidth = 1.dp.toPx()
            )
        } else {
            // Single combined chart
            for (i in 0..yLabelCount) {
                val y = height - (i * height / yLabelCount)
                val value = yMin + (i * range / yLabelCount)
                drawLine(
                    color = Color.DarkGray.copy(alpha = 0.5f),
                    start = Offset(0f, y),
                    end = Offset(width, y),
                    strokeWidth = 1f
                )
                drawText(
                    textMeasurer = textMeasurer,
                    text = value.roundToInt().toString(),
                    topLeft = Offset(-28.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = Color.Gray, fontSize = 9.sp)
                )
            }
        }

        // Calculate visible frame range based on zoom window
        // maxFrames is the larger of the two laps' frame counts
        val maxFrames = maxOf(lap1DataList.size, lap2DataList.size).coerceAtLeast(1)

        // The zoom window is converted to frames using the average frame spacing of the longer
        // lap. For example, 60000 ms over 600 frames gives 100 ms per frame, so a 5000 ms zoom
        // shows 50 frames. The window is never smaller than 10 frames. maxFrames is at least 1, so
        // the division is always defined.
        val visibleFrameCount = if (zoomWindowMs != null && maxDurationMs > 0) {
            // Calculate milliseconds per frame based on frame count and total duration
            val msPerFrame = maxDurationMs.toFloat() / maxFrames
            (zoomWindowMs / msPerFrame).toInt().coerceAtLeast(10)
        } else {
            // Without a usable zoom, the whole longer lap is fitted to the width.
            maxFrames
        }

        // Both laps share this step, so equal frame offsets line up horizontally. A lap with fewer
        // frames than the window ends before the right edge.
        val stepX = width / visibleFrameCount

        // Calculate visible range for each lap (centered on current frame)
        // Clamp to each lap's actual data size to avoid out-of-bounds
        val lap1EffectiveFrameIndex = lap1FrameIndex.coerceIn(0, maxOf(0, lap1DataList.size - 1))
        // The start is clamped to at most size minus the window so the window stays full near the
        // end of a lap. For example, with 500 frames, a 100-frame window and an index of 480, the
        // start becomes 400 rather than 430, and the end is 500.
        val startLap1Frame = (lap1EffectiveFrameIndex - (visibleFrameCount / 2)).coerceIn(0, maxOf(0, lap1DataList.size - visibleFrameCount))
        val endLap1Frame = (startLap1Frame + visibleFrameCount).coerceAtMost(lap1DataList.size)

        val lap2EffectiveFrameIndex = lap2FrameIndex.coerceIn(0, maxOf(0, lap2DataList.size - 1))
        val startLap2Frame = (lap2EffectiveFrameIndex - (visibleFrameCount / 2)).coerceIn(0, maxOf(0, lap2DataList.size - visibleFrameCount))
        val endLap2Frame = (startLap2Frame + visibleFrameCount).coerceAtMost(lap2DataList.size)

        // Draw Lap 1 line
        if (lap1DataList.isNotEmpty() && startLap1Frame < endLap1Frame) {
            // The path is kept across draws, so it must be cleared first or earlier segments would
            // pile up.
            path1.reset()
            var prevX1 = 0f
            var prevY1 = 0f

            // When splitting horizontally, Lap 1 draws in top half, Lap 2 in bottom half
            val chartHeight1 = if (splitHorizontally) height / 2f else height
            val yOffset1 = 0f  // Lap 1 starts at top when split
            for (i in startLap1Frame until endLap1Frame) {
                val value = yExtractor(i, lap1DataList[i])
                // Values outside yMin..yMax are pinned to the band edge instead of leaving it.
                val normalizedValue = ((value - yMin) / range).coerceIn(0f, 1f)

                val x = (i - startLap1Frame) * stepX
                // Canvas y grows downward, so the value is subtracted from the band's bottom edge.
                // In split mode a normalized 0 for lap 2 lands at the full height.
                val y = (yOffset1 + chartHeight1) - (normalizedValue * chartHeight1)

                // Starting with moveTo keeps the line from being joined to the origin.
                if (i == startLap1Frame) {
                    path1.moveTo(x, y)
                } else if (isStepChart) {
                    // Perpendicular step pattern: horizontal to new X, then vertical to new Y
                    path1.lineTo(x, prevY1)  // Horizontal move to new X position
                    path1.lineTo(x, y)       // Vertical move to new Y value
                } else {
                    path1.lineTo(x, y)
                }
                prevX1 = x
                prevY1 = y
            }

            drawPath(
                path = path1,
                color = Color(0xFF38BDF8),
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // Draw Lap 2 line
        if (lap2DataList.isNotEmpty() && startLap2Frame < endLap2Frame) {
            path2.reset()
            var prevX2 = 0f
            var prevY2 = 0f

            // When splitting horizontally, Lap 2 draws in bottom half
            val chartHeight2 = if (splitHorizontally) height / 2f else height
            // In split mode lap 2's band begins at the midline.
            val yOffset2 = if (splitHorizontally) height / 2f else 0f
            for (i in startLap2Frame until endLap2Frame) {
                val value = yExtractor(i, lap2DataList[i])
                val normalizedValue = ((value - yMin) / range).coerceIn(0f, 1f)

                val x = (i - startLap2Frame) * stepX
                val y = (yOffset2 + chartHeight2) - (normalizedValue * chartHeight2)

                if (i == startLap2Frame) {
                    path2.moveTo(x, y)
                } else if (isStepChart) {
                    // Perpendicular step pattern: horizontal to new X, then vertical to new Y
                    path2.lineTo(x, prevY2)  // Horizontal move to new X position
                    path2.lineTo(x, y)       // Vertical move to new Y value
                } else {
                    path2.lineTo(x, y)
                }
                prevX2 = x
                prevY2 = y
            }

            drawPath(
                path = path2,
                color = Color(0xFFF97316),
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // Draw current frame indicator for Lap 1
        if (lap1FrameIndex in lap1DataList.indices) {
            // The offset is taken from the window start, so the cursor stays aligned with the
            // plotted point. The range check hides it if it falls outside the canvas.
            val x1 = (lap1FrameIndex - startLap1Frame) * stepX
            if (x1 in 0f..width) {
                drawLine(
                    color = Color(0xFF38BDF8),
                    start = Offset(x1, 0f),
                    end = Offset(x1, height),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        // Draw current frame indicator for Lap 2
        if (lap2FrameIndex in lap2DataList.indices) {
            val x2 = (lap2FrameIndex - startLap2Frame) * stepX
            if (x2 in 0f..width) {
                drawLine(
                    color = Color(0xFFF97316),
                    start = Offset(x2, 0f),
                    end = Offset(x2, height),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }
    }
}
