package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TireOverlayBlock(
    temp: Float,
    isFront: Boolean,
    isLeft: Boolean,
    rectWidth: Dp,
    rectHeight: Dp,
    lateralStrokeWidth: Dp,
    topBottomStrokeWidth: Dp,
    cornerRadius: Dp,
    scale: Float,
    fontScale: Float,
    hasData: Boolean,
    showSuspensionBar: Boolean = false,
    suspensionLoad: Float = 0f,
) {
    val lineColor = getTireTextColor(temp)
    val textColor = getTireTextColor(temp)
    // Without data the text reads "--", but temp still picks the colours. toInt truncates, so 87.9
    // shows as "87".
    val tempText = if (hasData) temp.toInt().toString() else "--"

    // Font size scales with layout and font scale, never below 6
    val baseFontSize = 15f
    // For example, scale 0.5 and fontScale 0.7 give 15 × 0.35 = 5.25, which is raised to 6.
    val fontSize = (baseFontSize * scale * fontScale).coerceAtLeast(6f)
    val gap = 2.dp * scale

    // Temperature text composable
    val tempTextComposable = @Composable {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = tempText,
                color = textColor,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    // Tire outline as a composable to reuse in both orders
    val tireOutlineComposable = @Composable {
        // The canvas is one full stroke width larger than the rectangle on each axis, and the
        // drawing is shifted by half a stroke. This leaves half a stroke of room on every side of
        // the rectangle.
        Canvas(
            modifier = Modifier.size(
                width = rectWidth + lateralStrokeWidth,
                height = rectHeight + topBottomStrokeWidth
            )
        ) {
            drawTireRectangle(
                rectWidth = rectWidth,
                rectHeight = rectHeight,
                lateralStrokeWidth = lateralStrokeWidth,
                topBottomStrokeWidth = topBottomStrokeWidth,
                cornerRadius = cornerRadius,
                color = lineColor,
                offsetX = lateralStrokeWidth.toPx() / 2,
                offsetY = topBottomStrokeWidth.toPx() / 2
            )
        }
    }

    // Suspension bar row composable
    val tireAndSuspensionRow = @Composable {
        if (showSuspensionBar) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp * scale)
            ) {
                // The bar always sits on the side that faces the opposite tire.
                if (isLeft) {
                    // Left tires: bar on the right
                    tireOutlineComposable()
                    SuspensionLoadBar(
                        load = suspensionLoad,
                        height = rectHeight,
                        orientation = BarOrientation.Vertical,
                        trackColor = Color.Transparent,
                        lineColor = getTireColor(35f, BDCTypography.Color.Good500),
                        lineWidth = 2.5.dp * scale
                    )
                } else {
                    // Right tires: bar on the left
                    SuspensionLoadBar(
                        load = suspensionLoad,
                        height = rectHeight,
                        orientation = BarOrientation.Vertical,
                        trackColor = Color.Transparent,
                        lineColor = getTireColor(35f, BDCTypography.Color.Good500),
                        lineWidth = 2.5.dp * scale
                    )
                    tireOutlineComposable()
                }
            }
        } else {
            tireOutlineComposable()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // For front tires: temperature ABOVE
        // For rear tires: temperature BELOW
        if (isFront) {
            tempTextComposable()
            tireAndSuspensionRow()
        } else {
            tireAndSuspensionRow()
            tempTextComposable()
        }
    }
}
