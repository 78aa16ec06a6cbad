package com.garnonex.pitcrewhub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun TimeTrialsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        // Scales with height only: a 100 px tall canvas gives radius 32 and a 25.6 px hand,
        // pointing up since y shrinks upward.
        val radius = size.height * 0.32f

        // Draw clock face
        drawCircle(
            color = Color.LightGray,
            radius = radius,
            center = Offset(centerX, centerY),
            style = Stroke(width = 3f)
        )

        // Clock hands
        drawLine(
            color = Color(0xFFEF4444),
            start = Offset(centerX, centerY),
            end = Offset(centerX, centerY - radius * 0.8f),
            strokeWidth = 2f
        )

        // Clock dots
        drawCircle(
            color = Color.LightGray,
            radius = 4f,
            center = Offset(centerX, centerY - radius - 2f)
        )
        // 0.7 on both axes lands about 0.99 radius out at 45° up-right, on the ring.
        drawCircle(
            color = Color.LightGray,
            radius = 3f,
            center = Offset(centerX + radius * 0.7f, centerY - radius * 0.7f)
        )
    }
}

@Composable
private fun UserProfileThumbnail() {
    // Pixel sizes here are fixed, not scaled. The arc's top edge at centerY + 4 sits 2 px below
    // the head's bottom at centerY + 2.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2

        // Head
        drawCircle(
            color = Color.LightGray.copy(alpha = 0.7f),
            radius = 12f,
            center = Offset(centerX, centerY - 10f)
        )

        // Shoulders
        drawArc(
            color = Color.LightGray.copy(alpha = 0.7f),
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(centerX - 22f, centerY + 4f),
            size = Size(44f, 24f)
        )
    }
}

@Composable
private fun SettingsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        val radius = 16f

        // Gear ring
        drawCircle(
            color = Color.LightGray,
            radius = radius,
            center = Offset(centerX, centerY),
            style = Stroke(width = 4f)
        )

        // Center dot
        drawCircle(
            color = Color.LightGray,
            radius = 5f,
            center = Offset(centerX, centerY)
        )

        // 8 teeth
        for (i in 0 until 8) {
            // Degrees; 0° points right and, with y growing downward, each step turns 45°
            // clockwise. At i = 2 (90°) the tooth runs straight down from centerY + 16 to centerY
            // + 21.
            val angle = i * 45.0
            val cos = cos(angle * PI / 180.0).toFloat()
            val sin = sin(angle * PI / 180.0).toFloat()
            val innerX = centerX + radius * cos
            val innerY = centerY + radius * sin
            val outerX = centerX + (radius + 5f) * cos
            val outerY = centerY + (radius + 5f) * sin
            drawLine(
                color = Color.LightGray,
                start = Offset(innerX, innerY),
                end = Offset(outerX, outerY),
                strokeWidth = 4f
            )
        }
    }
}
