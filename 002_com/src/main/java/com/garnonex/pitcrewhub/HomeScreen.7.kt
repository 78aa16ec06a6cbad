package com.garnonex.pitcrewhub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun ReferenceLapThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2, size.height / 2)
        val outerRadius = size.height * 0.32f
        val innerRadius = outerRadius * 0.4f
        val path = Path()
        // Five-pointed star: alternating outer and inner vertices, starting at the top
        var angle = -Math.PI / 2
        // Each step is 36°, so ten steps make one full turn and return to the start.
        val angleStep = Math.PI / 5.0
        for (i in 0 until 10) {
            // Even indices are the five points and odd indices are the notches.
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val x = center.x + radius * cos(angle).toFloat()
            val y = center.y + radius * sin(angle).toFloat()
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
            angle += angleStep
        }
        path.close()
        drawPath(path, Color(0xFFF59E0B))
    }
}

@Composable
fun DriverStatsThumbnail() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val padding = 15f
        val startY = size.height - padding
        val barWidth = 20f
        val spacing = 15f

        val heights = listOf(size.height * 0.4f, size.height * 0.7f, size.height * 0.55f)
        val colors = listOf(Color(0xFF22C55E), Color(0xFF38BDF8), Color(0xFFA855F7))

        // Centers the three bars as a group: their total width is 3 × 20 + 2 × 15 = 90, and half
        // of that is 1.5 × barWidth + spacing. On a 200-wide canvas the bars start at x = 55, 90
        // and 125, and the last one ends at 145.
        var currentX = (size.width / 2) - (barWidth * 1.5f + spacing)

        for (index in 0 until 3) {
            val height = heights[index]
            drawRoundRect(
                color = colors[index],
                topLeft = Offset(currentX, startY - height),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(4f, 4f)
            )
            currentX += barWidth + spacing
        }
    }
}

@Composable
fun DailyRacesThumbnail() {
    val darkSquare = Color(0xFF0F172A)
    val lightSquare = Color(0xFFF1F5F9)
    val outlineColor = Color(0xFF64748B)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val squareSize = 14f
        val rows = 6
        val cols = 8
        val flagWidth = cols * squareSize
        val flagHeight = rows * squareSize
        val startX = (size.width / 2) - (flagWidth / 2) + 10
        val startY = (size.height / 2) - (flagHeight / 2) - 10

        // The pole and the flag rotate together about the canvas center. The pole is drawn first
        // so the flag paints over its upper part.
        rotate(degrees = -12f, pivot = center) {
            // Flag pole
            drawLine(
                color = Color(0xFF94A3B8),
                start = Offset(startX, startY - 4f),
                end = Offset(startX, startY + flagHeight + 40f),
                strokeWidth = 8f,
                cap = StrokeCap.Round
            )

            // Checkered flag
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    // The top-left square is light.
                    val isLight = (row + col) % 2 == 0
                    drawRect(
                        color = if (isLight) lightSquare else darkSquare,
                        topLeft = Offset(startX + col * squareSize, startY + row * squareSize),
                        size = Size(squareSize, squareSize)
                    )
                }
            }

            // Outline
            drawRect(
                color = outlineColor,
                topLeft = Offset(startX, startY),
                size = Size(flagWidth, flagHeight),
                style = Stroke(width = 2f)
            )
        }
    }
}
