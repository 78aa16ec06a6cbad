package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

private fun DrawScope.drawSliderTrack(
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    inactiveColor: Color,
    activeColor: Color,
    thumbColor: Color,
    isDragging: MutableState<Boolean>
) {
    val trackW = size.width
    val trackH = size.height
    val thumbH = 8.dp.toPx()
    // Floor of 1px keeps the track drawable when the canvas is shorter than the thumb.
    val effectiveH = (trackH - thumbH).coerceAtLeast(1f)
    val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start))
        .coerceIn(0f, 1f)
    val trackWidth = 2.dp.toPx()
    val trackX = (trackW - trackWidth) / 2f
    // Vertical slider: fraction 0 puts the thumb centre half a thumb above the bottom, and 1 half
    // a thumb below the top. With height 100px and an 8px thumb, 0.5 gives 96 - 0.5*92 = 50.
    val thumbCenterY = (trackH - thumbH / 2) - fraction * effectiveH
    val thumbCenterX = trackW / 2f

    // Inactive track
    drawRoundRect(
        color = inactiveColor,
        topLeft = Offset(trackX, thumbH / 2),
        size = Size(trackWidth, effectiveH),
        cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx())
    )

    // Active (bottom) part — highlighted while dragging
    val activeH = (trackH - thumbH / 2) - thumbCenterY
    // At fraction 0 the height is zero, so nothing is drawn.
    if (activeH > 0) {
        val currentActiveColor = if (isDragging.value) {
            Color(0xFF38BDF8)
        } else {
            activeColor
        }
        drawRoundRect(
            color = currentActiveColor,
            topLeft = Offset(trackX, thumbCenterY),
            size = Size(trackWidth, activeH),
            cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx())
        )
    }

    // Thumb dot
    drawCircle(color = thumbColor, radius = thumbH / 2, center = Offset(thumbCenterX, thumbCenterY))
    // Drawn after the fill so the outline stays visible on top.
    drawCircle(
        color = Color.Black.copy(alpha = 0.35f),
        radius = thumbH / 2,
        center = Offset(thumbCenterX, thumbCenterY),
        style = Stroke(width = 0.5.dp.toPx())
    )
}
