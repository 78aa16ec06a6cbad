package com.garnonex.pitcrewhub

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Gauge icon: a half-circle track, a partial green arc and a red needle.
private fun DrawScope.dashboardThumbnailCanvas() {
    // Pivot sits at 80% height with radius 60%, so the arc's top reaches 20% of the height; widths
    // under 1.2× the height clip the ends.
    val cx = size.width / 2; val cy = size.height * 0.8f; val center = Offset(cx, cy)
    val rad = size.height * 0.6f
    drawArc(color = Color.DarkGray, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(center.x - rad, center.y - rad), size = Size(rad * 2, rad * 2), style = Stroke(width = 6f))
    // Angles run clockwise from 3 o'clock, so 180° to 300° fills the left two thirds of the top
    // half.
    drawArc(color = Color(0xFF22C55E), startAngle = 180f, sweepAngle = 120f, useCenter = false, topLeft = Offset(center.x - rad, center.y - rad), size = Size(rad * 2, rad * 2), style = Stroke(width = 6f))
    // Negative because screen y points down; at −60° the needle tip lines up with the green arc's
    // end (300°).
    val angle = -60.0 * PI / 180.0
    drawLine(
        color = Color(0xFFEF4444),
        start = center,
        end = Offset(
            center.x + (rad * 0.8f) * cos(angle).toFloat(),
            center.y + (rad * 0.8f) * sin(angle).toFloat()
        ),
        strokeWidth = 4f
    )
}

// Clock icon: a faint dial with twelve ticks and two hands.
private fun DrawScope.historyThumbnailCanvas() {
    val cx = size.width / 2; val cy = size.height / 2; val center = Offset(cx, cy)
    val rad = size.height * 0.35f
    drawCircle(color = Color.LightGray.copy(alpha = 0.5f), radius = rad, center = center, style = Stroke(width = 3f))
    for (i in 0 until 12) {
        // 12 ticks × 30° cover the full 360°.
        val a = i * 30.0
        val cx2 = cos(a * PI / 180.0).toFloat(); val cy2 = sin(a * PI / 180.0).toFloat()
        drawLine(color = Color.LightGray, start = Offset(center.x + rad * 0.85f * cx2, center.y + rad * 0.85f * cy2), end = Offset(center.x + rad * 0.95f * cx2, center.y + rad * 0.95f * cy2), strokeWidth = 2f)
    }
    val hourAngle = -45.0 * PI / 180.0
    drawLine(color = Color(0xFF38BDF8), start = center, end = Offset(center.x + rad * 0.6f * cos(hourAngle).toFloat(), center.y + rad * 0.6f * sin(hourAngle).toFloat()), strokeWidth = 3f)
    // Positive angle points below centre, since y grows downward.
    val minAngle = 60.0 * PI / 180.0
    drawLine(color = Color.White, start = center, end = Offset(center.x + rad * 0.4f * cos(minAngle).toFloat(), center.y + rad * 0.4f * sin(minAngle).toFloat()), strokeWidth = 3f)
}
