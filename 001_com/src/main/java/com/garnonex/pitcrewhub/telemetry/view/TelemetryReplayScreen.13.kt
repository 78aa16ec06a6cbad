package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.jvm.internal.Ref

// Draws the replay track map: background grid, track outline, the driven line up to
// the current frame, corner apex speeds and the car marker.
private fun DrawScope.replayTrackMapCardDraw(
    rangeX: Float,
    rangeZ: Float,
    currentPosition: Offset,
    minX: Ref.FloatRef,
    minZ: Ref.FloatRef,
    trackPath: Path,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    lapDataList: List<GTData>,
    corners: List<CornerApex>,
    textMeasurer: TextMeasurer,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>
) {
    val width = size.width
    val height = size.height
    val cX = width / 2f
    val cZ = height / 2f

    var scale: Float
    var offsetX: Float
    var offsetY: Float

    val padding = 0.85f
    // A zero range would divide by zero, so scale 1 is used instead.
    val scaleX = if (rangeX > 0f) (width * padding) / rangeX else 1f
    val scaleZ = if (rangeZ > 0f) (height * padding) / rangeZ else 1f
    // Using the smaller axis scale keeps the aspect ratio, so the track fits 85% of both sides.
    val baseScale = minOf(scaleX, scaleZ)

    val zoomMult = zoomLevel.value
    scale = baseScale * zoomMult

    // When zoomed in, keep the car centred; otherwise fit the whole track
    if (zoomMult > 1f && currentPosition != Offset.Zero) {
        // This maps the car's world position to the canvas centre, so the map scrolls under the
        // car.
        offsetX = cX - currentPosition.x * scale
        offsetY = cZ - currentPosition.y * scale
    } else {
        // Fit mode centres the bounding box. With width 1000, rangeX 500 and scale 1.7, the margin
        // is (1000-850)/2 = 75px, then minX is shifted to that margin.
        offsetX = (width - rangeX * scale) / 2f - minX.element * scale
        offsetY = (height - rangeZ * scale) / 2f - minZ.element * scale
    }

    val gridSpacingPx = 40.dp.toPx()
    var xGrid = 0f
    while (xGrid < width) {
        drawLine(Color.White.copy(alpha = 0.05f), Offset(xGrid, 0f), Offset(xGrid, height), strokeWidth = 1f)
        xGrid += gridSpacingPx
    }
    var yGrid = 0f
    while (yGrid < height) {
        drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, yGrid), Offset(width, yGrid), strokeWidth = 1f)
        yGrid += gridSpacingPx
    }

    // The path is reused across frames, so old geometry must be cleared first.
    trackPath.reset()
    var first = true
    for (pt in fullTrackPoints) {
        val sx = pt.x * scale + offsetX
        val sy = pt.y * scale + offsetY
        if (first) {
            trackPath.moveTo(sx, sy)
            first = false
        } else {
            trackPath.lineTo(sx, sy)
        }
    }
    drawPath(
        path = trackPath,
        color = Color.LightGray.copy(alpha = 0.25f),
        style = Stroke(width = (6.0f * zoomLevel.value).coerceAtMost(16f).dp.toPx())
    )

    if (currentFrameIndex > 0 && lapDataList.isNotEmpty()) {
        // The frame index may run past the lap data, so it is clamped to the last sample.
        val cappedIndex = minOf(currentFrameIndex, lapDataList.lastIndex)
        val projectedPerfPoints = (0..cappedIndex step 2).map { i ->
            val d = lapDataList[i]
            ProjectedTrackPoint(
                x = d.positionX * scale + offsetX,
                y = d.positionZ * scale + offsetY,
                drivingState = getDrivingState(d.throttle, d.brake)
            )
        }.toMutableList()
        
        // Sampling every second frame skips the last one when cappedIndex is odd, so it is
        // appended here to keep the driven line ending at the current frame, e.g. index 7 gives
        // 0,2,4,6 then 7.
        if (cappedIndex % 2 != 0 && cappedIndex in lapDataList.indices) {
            val d = lapDataList[cappedIndex]
            projectedPerfPoints.add(
                ProjectedTrackPoint(
                    x = d.positionX * scale + offsetX,
                    y = d.positionZ * scale + offsetY,
                    drivingState = getDrivingState(d.throttle, d.brake)
                )
            )
        }
        
        val datalogLineWidth = (1.1f * zoomLevel.value).coerceIn(1.dp.toPx(), 3.5f.dp.toPx())
        drawDynamicTrackLine(projectedPerfPoints, datalogLineWidth, Color.Green, Color(0xFFEF4444), Color(0xFFE2E8F0), zoomLevel.value)
    }

    corners.forEach { c ->
        val sx = c.x * scale + offsetX
        val sy = c.z * scale + offsetY
        drawCircle(Color.White, radius = 2.dp.toPx(), center = Offset(sx, sy))
        val speedTxt = c.speedKmh.toInt().toString()
        drawText(
            textMeasurer = textMeasurer,
            text = speedTxt,
            topLeft = Offset(sx + 4.dp.toPx(), sy - 8.dp.toPx()),
            style = TextStyle(color = Color(0xFFFBBF24), fontSize = (9f * zoomLevel.value.coerceAtMost(1.5f)).sp, fontWeight = FontWeight.Bold)
        )
    }

    // Offset.Zero is taken to mean no position, and the marker is not drawn.
    if (currentPosition != Offset.Zero) {
        val dotX = currentPosition.x * scale + offsetX
        val dotY = currentPosition.y * scale + offsetY
        drawCircle(Color(0xFFF97316).copy(alpha = 0.3f), radius = pulseRadius.value.dp.toPx(), center = Offset(dotX, dotY))
        drawCircle(Color(0xFFF97316), radius = (4f * zoomLevel.value).coerceAtMost(10f).dp.toPx(), center = Offset(dotX, dotY))
    }
}
