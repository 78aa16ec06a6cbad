package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Private composables for the tire overlay: the text label,
// the outlined tire canvas, and the suspension bar row.

@Composable
private fun TireOverlayLabel(fontSize: Float, tempText: String, textColor: Color) {
    Text(
        text = tempText,
        color = textColor,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Black,
        lineHeight = fontSize.sp,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun TireOverlayOutline(
    rectWidth: Float,
    rectHeight: Float,
    lateralStrokeWidth: Float,
    topBottomStrokeWidth: Float,
    cornerRadius: Float,
    lineColor: Color
) {
    // The path is reused across draws, so it must be reset before each rebuild.
    val path = remember { Path() }
    Canvas(
        modifier = Modifier
            .width(rectWidth.dp)
            .height(rectHeight.dp)
    ) {
        val w = size.width
        val h = size.height
        val latStroke = lateralStrokeWidth.dp.toPx()
        val tbStroke = topBottomStrokeWidth.dp.toPx()
        val cr = cornerRadius.dp.toPx()

        // One path: outer pill minus inner pill
        path.reset()
        // EvenOdd turns the inner rounded rect into a hole, so the fill draws only the ring
        // between the two shapes.
        path.fillType = PathFillType.EvenOdd

        // Outer rounded rectangle (full size)
        path.addRoundRect(RoundRect(0f, 0f, w, h, cr, cr))

        // Inner cutout: inset asymmetrically, then round again
        val innerLeft = latStroke
        val innerTop = tbStroke
        // Clamping keeps the inner rect from inverting; when the strokes meet or cross, the hole
        // is skipped and a solid pill is drawn.
        val innerRight = (w - latStroke).coerceAtLeast(innerLeft)
        val innerBottom = (h - tbStroke).coerceAtLeast(innerTop)
        if (innerRight > innerLeft && innerBottom > innerTop) {
            // Inner radii shrink by each stroke so the corners stay concentric; cr 10 with
            // latStroke 3 and tbStroke 4 gives inner radii 7 and 6.
            val innerCrX = (cr - latStroke).coerceAtLeast(0f)
            val innerCrY = (cr - tbStroke).coerceAtLeast(0f)
            path.addRoundRect(RoundRect(innerLeft, innerTop, innerRight, innerBottom, innerCrX, innerCrY))
        }

        drawPath(path = path, color = lineColor)
    }
}

@Composable
private fun TireOverlaySuspensionContent(
    showSuspensionBar: Boolean,
    scale: Float,
    tireOutlineComposable: @Composable () -> Unit,
    isLeft: Boolean,
    suspensionLoad: Float,
    rectHeight: Float
) {
    if (showSuspensionBar) {
        // For example, scale 1 gives 6.24 dp, scale 3 clamps to 13 dp, and scale 0.4 clamps up to
        // 3.25 dp.
        val barWidth = (6.24f * scale).coerceIn(3.25f, 13f).dp
        val spacing = (3.5f * scale).coerceAtLeast(2f).dp
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left tires put the bar right of the outline; right tires mirror that.
            if (isLeft) {
                tireOutlineComposable()
                TireSuspensionBar(
                    suspensionLoadInches = suspensionLoad,
                    heightDp = rectHeight,
                    scale = scale,
                    width = barWidth
                )
            } else {
                TireSuspensionBar(
                    suspensionLoadInches = suspensionLoad,
                    heightDp = rectHeight,
                    scale = scale,
                    width = barWidth
                )
                tireOutlineComposable()
            }
        }
    } else {
        tireOutlineComposable()
    }
}
