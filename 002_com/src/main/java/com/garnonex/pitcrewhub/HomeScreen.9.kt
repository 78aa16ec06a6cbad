package com.garnonex.pitcrewhub

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Patreon-style mark: red disc with a white bar and a white circle, sizes in pixels.
private fun DrawScope.drawPatreonSubscriptionThumbnailCanvas() {
    val canvasWidth = size.width
    val canvasHeight = size.height
    val center = Offset(x = canvasWidth / 2, y = canvasHeight / 2)

    // Drawn first so the white shapes paint over it.
    drawCircle(color = Color(0xFFFF424D), radius = 17f, center = center)
    // Corner radius is half the 4.5 width, so the bar ends are round; its far corner sits 15 from
    // center, inside the 17-radius disc.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(x = center.x - 9f, y = center.y - 12f),
        size = Size(width = 4.5f, height = 24f),
        cornerRadius = CornerRadius(x = 2.25f, y = 2.25f),
    )
    drawCircle(color = Color.White, radius = 7.5f, center = Offset(x = center.x + 4.5f, y = center.y - 4.5f))
}
