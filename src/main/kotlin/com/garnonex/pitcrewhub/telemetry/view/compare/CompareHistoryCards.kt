package com.garnonex.pitcrewhub.telemetry.view.compare

import com.garnonex.pitcrewhub.telemetry.view.DashboardCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import kotlin.math.roundToInt

// Speed, gear and pedal history cards for comparing two laps. Each one lays out its
// content inside a shared compare card container.
@Composable
fun DualSpeedHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    isMetric: Boolean,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    // Both laps share one speed scale so their traces line up on the same axis. A lap with no
    // samples contributes 10, so two empty laps still give a nonzero maximum of 10.
    val maxSpeed = maxOf(
        lap1DataList.maxOfOrNull { it.carSpeed } ?: 10f,
        lap2DataList.maxOfOrNull { it.carSpeed } ?: 10f
    )
    // Treats carSpeed as km/h and converts the scale top to mph when not metric, e.g. 200 ×
    // 0.621371 ≈ 124.3.
    val displayMax = if (isMetric) maxSpeed else maxSpeed * 0.621371f
    
    CompareCardContainer("Speed History", modifier) {
        // Delegate rendering
        DualSpeedHistoryCardContent(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            isMetric = isMetric,
            displayMax = displayMax
        )
    }
}

/**
 * Unlike the speed card, no shared maximum is computed here. The raw lists and frame indices go
 * straight to the renderer.
 */
@Composable
fun DualGearHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    CompareCardContainer("Gear History", modifier) {
        // Delegate rendering
        dualGearHistoryCardContent(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            compareCardContainer = this
        )
    }
}

@Composable
fun DualPedalHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    CompareCardContainer("Pedal Inputs History", modifier) {
        // Delegate rendering
        dualPedalHistoryCardContent(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex
        )
    }
}

// Gear value of a sample, used by the gear history card
private fun gearFor(@Suppress("UNUSED_PARAMETER") index: Int, data: GTData): Float = data.currentGear.toFloat()

@Composable
private fun BoxScope.DualSpeedHistoryCardContent(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    isMetric: Boolean,
    displayMax: Float
) {
    val unit = if (isMetric) "km/h" else "mph"
    // Keep the axis top at 10 or more, so a lap with displayMax 0 still gets a nonzero 0–10 range.
    val yAxisMax = displayMax.coerceAtLeast(10f)

    // Memoized lambda, rebuilt only when the unit system changes
    val speedValue = remember(isMetric) {
        // Speed in km/h, or converted to mph
        { _: Int, data: GTData -> if (isMetric) data.carSpeed else data.carSpeed * 0.621371f }
    }

    // The Y axis always starts at 0; speedValue ignores the sample index and reads only the
    // sample.
    DualLineChart(
        lap1DataList,
        lap2DataList,
        lap1FrameIndex,
        lap2FrameIndex,
        zoomWindowMs,
        maxDurationMs,
        speedValue,
        0f,
        yAxisMax,
        unit
    )
}

/**
 * Draws both laps' gear traces and overlays each lap's gear at its current frame.
 */
@Composable
private fun dualGearHistoryCardContent(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    compareCardContainer: BoxScope
) {
    // The Column is declared after the chart in the same Box, so the gear labels draw on top of
    // the plot.
    Box(modifier = Modifier.fillMaxSize()) {
        DualLineChart(
            lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs,
            maxDurationMs,
            { _, data -> data.currentGear.toFloat() },
            0f, 8f, "Gear", true, true
        )
        // An index past either end of the list, or an empty list, falls back to 0, so the label
        // reads "N" instead of throwing.
        val g1 = lap1DataList.getOrNull(lap1FrameIndex)?.currentGear?.toInt() ?: 0
        val g2 = lap2DataList.getOrNull(lap2FrameIndex)?.currentGear?.toInt() ?: 0
        // Gear 0 is neutral, 15 is reverse
        val g1Str = when (g1) {
            0 -> "N"
            15 -> "R"
            else -> g1.toString()
        }
        val g2Str = when (g2) {
            0 -> "N"
            15 -> "R"
            else -> g2.toString()
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both boxes take weight 1f and split the height equally, so lap 1's gear sits in the
            // upper half and lap 2's in the lower half.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    g1Str,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 36.dp, top = 8.dp),
                    color = Color(0xFF38BDF8),
                    fontSize = 32.sp, fontWeight = FontWeight.Black
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    g2Str,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 36.dp, top = 8.dp),
                    color = Color(0xFFF97316),
                    fontSize = 32.sp, fontWeight = FontWeight.Black
                )
            }
        }

    }
}

private fun drawPedalPath(
    width: Float,
    windowFrames: Int,
    canvas: DrawScope,
    dataList: List<GTData>,
    path: Path,
    color: Color,
    startY: Float,
    drawHeight: Float,
    extractor: (GTData) -> Float,
    startIdx: Int,
    endIdx: Int
) {
    if (dataList.isEmpty() || startIdx >= endIdx) return

    // Paths are passed in for reuse, so old segments must be cleared.
    path.reset()
    val stepX = width / windowFrames

    for (i in startIdx until endIdx) {
        val dp = dataList[i]
        val valRaw = extractor(dp).coerceIn(0f, 1f)

        val localIndex = i - startIdx
        // Spacing uses windowFrames, not the lap length, so a shorter lap is not stretched to full
        // width.
        val x = localIndex * stepX
        // Inverted so a full pedal (1) sits at the top of its band.
        val y = startY + drawHeight - (valRaw * drawHeight)

        if (i == startIdx) path.moveTo(x, y) else path.lineTo(x, y)
    }
    canvas.drawPath(path, color, style = Stroke(width = with(canvas) { 2.dp.toPx() }))
}

// Lap 1 is drawn in the top half of the canvas, lap 2 in the bottom half.
private fun drawDualPedalHistory(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    pathT1: Path,
    pathB1: Path,
    pathT2: Path,
    pathB2: Path,
    canvas: DrawScope
) {
    val width = canvas.size.width
    val height = canvas.size.height
    // At least 1, so the division by frame count cannot be by zero when both laps are empty.
    val maxFrames = maxOf(lap1DataList.size, lap2DataList.size).coerceAtLeast(1)

    val windowFrames = if (zoomWindowMs != null && maxDurationMs > 0) {
        val msPerFrame = maxDurationMs.toFloat() / maxFrames.toFloat()
        (zoomWindowMs / msPerFrame).toInt().coerceAtLeast(10)
    } else {
        maxFrames
    }

    fun getWindow(listSize: Int, centerIndex: Int): Pair<Int, Int> {
        if (listSize == 0) return 0 to 0

        val clampedCenter = centerIndex.coerceIn(0, maxOf(0, listSize - 1))
        // Clamping the start keeps the window full near the end of a lap. With 100 frames, a
        // 20-frame window and center 95, start becomes 80 and end 100. The maxOf(0, …) bound keeps
        // coerceIn valid when the lap is shorter than the window.
        val start = (clampedCenter - windowFrames / 2).coerceIn(0, maxOf(0, listSize - windowFrames))
        val end = (start + windowFrames).coerceAtMost(listSize)

        return start to end
    }

    val (start1, end1) = getWindow(lap1DataList.size, lap1FrameIndex)
    val halfHeight = height / 2f
    val colorT = Color(0xFF22C55E).copy(alpha = 0.8f)
    val colorB = Color(0xFFEF4444).copy(alpha = 0.8f)

    drawPedalPath(width, windowFrames, canvas, lap1DataList, pathT1, colorT, 0f, halfHeight, { it.throttle / 100f }, start1, end1)
    drawPedalPath(width, windowFrames, canvas, lap1DataList, pathB1, colorB, 0f, halfHeight, { it.brake / 100f }, start1, end1)

    val lineColor = Color.Gray.copy(alpha = 0.5f)
    canvas.drawLine(lineColor, Offset(0f, halfHeight), Offset(width, halfHeight), strokeWidth = with(canvas) { 1.dp.toPx() })

    val (start2, end2) = getWindow(lap2DataList.size, lap2FrameIndex)

    drawPedalPath(width, windowFrames, canvas, lap2DataList, pathT2, colorT, halfHeight, halfHeight, { it.throttle / 100f }, start2, end2)
    drawPedalPath(width, windowFrames, canvas, lap2DataList, pathB2, colorB, halfHeight, halfHeight, { it.brake / 100f }, start2, end2)

    // Uses the same step as the traces so the cursors line up with them.
    val stepX = width / windowFrames

    if (lap1FrameIndex in lap1DataList.indices) {
        val localIndex = lap1FrameIndex - start1
        val x = localIndex * stepX
        if (x >= 0 && x <= width) {
            val color = Color(0xFF38BDF8)
            canvas.drawLine(color, Offset(x, 0f), Offset(x, height), strokeWidth = with(canvas) { 1.dp.toPx() })
        }
    }

    if (lap2FrameIndex in lap2DataList.indices) {
        val localIndex = lap2FrameIndex - start2
        val x = localIndex * stepX
        if (x >= 0 && x <= width) {
            val color = Color(0xFFF97316)
            canvas.drawLine(color, Offset(x, 0f), Offset(x, height), strokeWidth = with(canvas) { 1.dp.toPx() })
        }
    }
}

@Composable
private fun BoxScope.dualPedalHistoryCardContent(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int
) {
    // Background and border use the same 6dp rounded shape, so the border follows the filled
    // corners.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A), RoundedCornerShape(6.dp)).border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(6.dp))) {
        // These four paths are created once and kept across recompositions, so every draw gets the
        // same instances instead of allocating new ones per frame. Whatever a path holds after one
        // draw is still in it when the next draw begins.
        val pathT1 = remember { Path() }
        val pathB1 = remember { Path() }
        val pathT2 = remember { Path() }
        val pathB2 = remember { Path() }

        // The padding keeps plotted lines clear of the border and the legend corners.
        Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 12.dp)) {
            drawDualPedalHistory(lap1DataList, lap2DataList, zoomWindowMs, maxDurationMs, lap1FrameIndex, lap2FrameIndex, pathT1, pathB1, pathT2, pathB2, this)
        }

        // Legends for the upper (lap 1) and lower (lap 2) halves of the canvas
        Column(modifier = Modifier.fillMaxSize()) {
            // Both halves get weight 1f, splitting the height evenly so each legend sits at the
            // top of its half.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text("Lap 1 Thr", color = Color(0xFF22C55E), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text("Lap 1 Brk", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text("Lap 2 Thr", color = Color(0xFF22C55E), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text("Lap 2 Brk", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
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

/** The frame of a comparison card: its title, then the card's content on the card's surface. */
@Composable
internal fun CompareCardContainer(title: String, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    DashboardCard(modifier = modifier, title = title) {
        Box(modifier = Modifier.fillMaxSize(), content = content)
    }
}
