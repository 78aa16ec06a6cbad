package com.garnonex.pitcrewhub

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Draws the standard Import thumbnail: a grey cloud with a downward arrow.
 */
private fun DrawScope.drawImportLapThumbnail() {
    // Offsets are fixed pixels, not scaled to size, so the icon stays about 70 by 36 px on any
    // canvas.
    val centerX = size.width / 2f
    // Raised 5 px so the cloud top (about centerY - 21) and the arrow tip (centerY + 15) sit
    // roughly centred.
    val centerY = size.height / 2f - 5f
    val cloudPath = Path()
    cloudPath.moveTo(centerX - 20f, centerY + 10f)
    cloudPath.cubicTo(centerX - 35f, centerY + 10f, centerX - 35f, centerY - 10f, centerX - 20f, centerY - 10f)
    cloudPath.cubicTo(centerX - 20f, centerY - 25f, centerX + 20f, centerY - 25f, centerX + 20f, centerY - 10f)
    cloudPath.cubicTo(centerX + 35f, centerY - 10f, centerX + 35f, centerY + 10f, centerX + 20f, centerY + 10f)
    cloudPath.close()
    drawPath(path = cloudPath, color = Color.Gray.copy(alpha = 0.5f))
    val arrowY = centerY + 15f
    // The shaft starts inside the cloud and is drawn after it, so it shows on top.
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX, centerY - 5f), end = Offset(centerX, arrowY), strokeWidth = 4f)
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX - 8f, arrowY - 8f), end = Offset(centerX, arrowY), strokeWidth = 4f)
    drawLine(color = Color(0xFF38BDF8), start = Offset(centerX + 8f, arrowY - 8f), end = Offset(centerX, arrowY), strokeWidth = 4f)
}

/**
 * Draws the Compare thumbnail: two overlaid lap traces, each with a marker at its midpoint.
 */
private fun DrawScope.drawCompareLapThumbnail() {
    val w = size.width
    val h = size.height
    val orangeColor = Color(0xFFF97316)

    val line1Path = Path()
    line1Path.moveTo(w * 0.1f, h * 0.6f)
    line1Path.quadraticTo(w * 0.3f, h * 0.2f, w * 0.5f, h * 0.5f)
    line1Path.quadraticTo(w * 0.7f, h * 0.8f, w * 0.9f, h * 0.4f)
    drawPath(path = line1Path, color = Color(0xFF38BDF8), style = Stroke(width = 3f))

    val line2Path = Path()
    line2Path.moveTo(w * 0.1f, h * 0.65f)
    line2Path.quadraticTo(w * 0.3f, h * 0.28f, w * 0.5f, h * 0.52f)
    line2Path.quadraticTo(w * 0.7f, h * 0.85f, w * 0.9f, h * 0.45f)
    drawPath(path = line2Path, color = orangeColor, style = Stroke(width = 3f))

    // Each marker sits where a trace's two curves join: (0.5w, 0.5h) and (0.5w, 0.52h). They are
    // drawn last so they cover the strokes.
    drawCircle(color = Color(0xFF38BDF8), radius = 6f, center = Offset(w * 0.5f, h * 0.5f))
    drawCircle(color = orangeColor, radius = 6f, center = Offset(w * 0.5f, h * 0.52f))
}
