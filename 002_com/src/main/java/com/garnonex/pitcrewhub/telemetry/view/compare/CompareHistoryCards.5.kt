package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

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

    drawPedalPath(width, windowFrames, canvas, lap1DataList, pathT1, colorT, 0f, halfHeight, { it.throttle / 255f }, start1, end1)
    drawPedalPath(width, windowFrames, canvas, lap1DataList, pathB1, colorB, 0f, halfHeight, { it.brake / 255f }, start1, end1)

    val lineColor = Color.Gray.copy(alpha = 0.5f)
    canvas.drawLine(lineColor, Offset(0f, halfHeight), Offset(width, halfHeight), strokeWidth = with(canvas) { 1.dp.toPx() })

    val (start2, end2) = getWindow(lap2DataList.size, lap2FrameIndex)

    drawPedalPath(width, windowFrames, canvas, lap2DataList, pathT2, colorT, halfHeight, halfHeight, { it.throttle / 255f }, start2, end2)
    drawPedalPath(width, windowFrames, canvas, lap2DataList, pathB2, colorB, halfHeight, halfHeight, { it.brake / 255f }, start2, end2)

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
