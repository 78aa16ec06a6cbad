/*
 * Two composables draw fixed thumbnail art: each puts a Canvas inside a full-width, 115 dp tall
 * box that is clipped to 8 dp rounded corners and filled with ThumbnailBg. Each canvas places its
 * shapes by fractions of its own size, so the art stays centered at any width. Radii, offsets and
 * stroke widths are raw pixel values, so they do not scale with screen density.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun AboutThumbnail() {
  Box(
      modifier =
          Modifier.fillMaxWidth()
              .height(115.dp)
              .clip(RoundedCornerShape(8.dp))
              .background(ThumbnailBg),
      contentAlignment = Alignment.Center,
  ) {
    Canvas(modifier = Modifier.fillMaxWidth().height(115.dp)) {
      // Every shape is offset from this center point; a canvas 300 px wide and 230 px tall gives
      // (150, 115).
      val cx = size.width / 2f
      val cy = size.height / 2f
      // The ring, dot and stem share this color. The dot sits 6 px above center and the stem runs
      // from 1 px above to 7 px below it, both inside the 18 px ring.
      val white = Color(0xFF38BDF8)
      // outer ring
      drawCircle(white, radius = 18f, center = Offset(cx, cy), style = Stroke(3f))
      // dot
      drawCircle(white, radius = 2.5f, center = Offset(cx, cy - 6f))
      // stem below the dot
      drawLine(
          white,
          Offset(cx, cy - 1f),
          Offset(cx, cy + 7f),
          strokeWidth = 3f,
      )
    }
  }
}

@Composable
private fun ShareLapThumbnail() {
  Box(
      modifier =
          Modifier.fillMaxWidth()
              .height(115.dp)
              .clip(RoundedCornerShape(8.dp))
              .background(ThumbnailBg),
      contentAlignment = Alignment.Center,
  ) {
    Canvas(modifier = Modifier.fillMaxWidth().height(115.dp)) {
      val h = size.height
      val w = size.width
      // The two figures mirror each other about the middle. On a 400 by 230 px canvas their
      // centers are (112, 126.5) and (288, 126.5).
      val leftCenter = Offset(w * 0.28f, h * 0.55f)
      val rightCenter = Offset(w * 0.72f, h * 0.55f)
      val mintLight = Color.LightGray.copy(alpha = 0.5f)

      // Left figure: circle above an upper arc
      drawCircle(mintLight, radius = 8f, center = Offset(leftCenter.x, leftCenter.y - 8f))
      // Starting at 180 degrees and sweeping 180 draws the upper half of a 28 by 16 oval. Its top
      // edge is 2 px below the figure center, just under the 8 px head.
      drawArc(
          mintLight,
          startAngle = 180f,
          sweepAngle = 180f,
          useCenter = false,
          topLeft = Offset(leftCenter.x - 14f, leftCenter.y + 2f),
          size = androidx.compose.ui.geometry.Size(28f, 16f),
      )

      // Right figure
      drawCircle(mintLight, radius = 8f, center = Offset(rightCenter.x, rightCenter.y - 8f))
      drawArc(
          mintLight,
          startAngle = 180f,
          sweepAngle = 180f,
          useCenter = false,
          topLeft = Offset(rightCenter.x - 14f, rightCenter.y + 2f),
          size = androidx.compose.ui.geometry.Size(28f, 16f),
      )

      // Curved path between the figures
      val midX = w * 0.5f
      val midY = h * 0.22f
      val path =
          Path().apply {
            moveTo(leftCenter.x + 16f, leftCenter.y - 4f)
            // A quadratic curve only reaches halfway toward its control point. With h = 230, the
            // apex lands at 0.5·122.5 + 0.5·50.6 ≈ 86.6 px, and the dot at 0.38h = 87.4 px sits
            // just below it.
            quadraticTo(midX, midY, rightCenter.x - 16f, rightCenter.y - 4f)
          }
      drawPath(path, Color(0xFF38BDF8), style = Stroke(2.5f))

      // Dot under the curve's midpoint
      drawCircle(Color(0xFF38BDF8), radius = 4f, center = Offset(w * 0.5f, h * 0.38f))
    }
  }
}
