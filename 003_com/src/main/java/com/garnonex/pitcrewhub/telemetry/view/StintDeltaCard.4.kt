/*
 * Renders a one-line text whose font size is reworked after each layout, and draws a lap-time
 * delta bar around a centre line. In the text, a remembered size state is read to pick the font
 * size, and the layout callback writes back into that same state, so each new layout can trigger
 * another pass at a different size. A comparator also orders lap distance points against a target
 * distance.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// Text whose font size starts at targetTextSize and is adjusted after each layout,
// with minTextSize as the lower bound.
@Composable
private fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: androidx.compose.ui.text.font.FontWeight? = null,
    fontFamily: androidx.compose.ui.text.font.FontFamily? = null,
    maxLines: Int = 1,
    targetTextSize: androidx.compose.ui.unit.TextUnit = 16.sp,
    minTextSize: androidx.compose.ui.unit.TextUnit = 6.sp,
    textAlign: androidx.compose.ui.text.style.TextAlign? = null
) {
    // Keyed on text and targetTextSize, so a new string or target restarts at the target size,
    // while plain recompositions keep the size already reached.
    val fontSizeValue = remember(text, targetTextSize) {
        mutableStateOf(targetTextSize.value)
    }

    val calculatedFontSize = autoSizeTextFontSize(fontSizeValue)
    val convertedFontSize = calculatedFontSize.sp
    
    // Remembered on the same state holder and minimum, so Text gets one stable lambda instead of a
    // new one each recomposition.
    val layoutCallback = remember(fontSizeValue, minTextSize) {
        { result: TextLayoutResult ->
            autoSizeTextOnLayout(minTextSize, fontSizeValue, result)
        }
    }

    // softWrap is off, so long text stays on one line rather than wrapping, and the layout passed
    // to the callback shows it at full length.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = convertedFontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        softWrap = false,
        maxLines = maxLines,
        onTextLayout = layoutCallback
    )
}

// Orders lap distance points against the target distance for a binary search.
private fun compareLapDistance(targetDist: Float, point: LapDistancePoint): Int =
    point.distanceMeters.compareTo(targetDist)

// Draws a centre line and a bar out of it: green to the left for a negative delta,
// red to the right otherwise. A delta of 5 seconds fills half the width.
private fun DrawScope.drawStintDeltaBar(clampedDeltaSeconds: Float) {
    val w = size.width
    val h = size.height
    val midX = w / 2f
    drawLine(
        color = Color(0x88FFFFFF),
        start = Offset(midX, 0f),
        end = Offset(midX, h),
        strokeWidth = 1.5.dp.toPx()
    )
    // A zero delta draws only the centre line.
    if (clampedDeltaSeconds != 0f) {
        val normalizedRatio = clampedDeltaSeconds / 5f
        // For example, a delta of -2.5 on a 200px width gives a ratio of -0.5 and a 50px bar,
        // running from x=50 to the centre at x=100.
        val barWidth = abs(normalizedRatio) * (w / 2f)
        if (clampedDeltaSeconds < 0f) {
            // The bar is inset 2dp at top and bottom, so its height is h minus 4dp.
            drawRect(
                color = Color(0xFF22C55E),
                topLeft = Offset(midX - barWidth, 2.dp.toPx()),
                size = Size(barWidth, h - 4.dp.toPx())
            )
        } else {
            // A positive bar starts at the centre and grows to the right.
            drawRect(
                color = Color(0xFFEF4444),
                topLeft = Offset(midX, 2.dp.toPx()),
                size = Size(barWidth, h - 4.dp.toPx())
            )
        }
    }
}
