/*
 * Shows the last stint delta as signed seconds in a card whose header can hold a time trial
 * checkbox. StintDeltaCard chooses the text and a target size from the space it gets. AutoSizeText
 * holds the font size as state and lowers it after every layout that overflows, until the text
 * fits on one line.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

@Composable
fun StintDeltaCard(
    modifier: Modifier = Modifier,
    currentLapTimeMs: Int,
    currentLapDistanceMeters: Float,
    stintBestTrace: List<*>,
    stintBestLapTimeMs: Int,
    stintBestLapNumber: Int,
    lastLapTimeMs: Int,
    lastStintDeltaMs: Double?,
    data: GTData,
    isTimeTrialMode: Boolean,
    onTimeTrialModeChanged: ((Boolean) -> Unit)? = null,
    highPrecisionDeltaEnabled: Boolean
) {
    // DashboardCard gets two lambdas, the optional header row and the body that holds the delta
    // text.
    DashboardCard(
        modifier = modifier,
        headerContent = {
            // The time trial toggle is only shown when a change handler is supplied
            if (onTimeTrialModeChanged != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox keeps no state of its own, so the caller must feed the new
                    // value back through isTimeTrialMode or the tick will not change.
                    Checkbox(
                        checked = isTimeTrialMode,
                        onCheckedChange = onTimeTrialModeChanged,
                        modifier = Modifier.scale(0.8f),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFF38BDF8),
                            uncheckedColor = Color.Gray
                        )
                    )
                    Text(
                        text = "Time Trial",
                        color = Color.LightGray,
                        fontSize = 10.sp
                    )
                }
            }
        }
    ) {
        // BoxWithConstraints supplies maxHeight for the target size, and its dp value is reused as
        // sp, so a 60.dp box gives a 30.sp target.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 1.dp, end = 6.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // The local copy allows a smart cast to non-null. For example, 1234.0 ms formats as
            // "+1.234", -250.0 formats as "-0.250", and null shows "--".
            val deltaMs = lastStintDeltaMs
            AutoSizeText(
                text = if (deltaMs != null) "%+.3f".format(deltaMs / 1000.0) else "--",
                targetTextSize = (maxHeight.value * 0.5f).sp
            )
        }
    }
}

@Composable
private fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontWeight: FontWeight = FontWeight.Normal,
    fontFamily: FontFamily? = null,
    maxLines: Int = 1,
    targetTextSize: TextUnit,
    minTextSize: TextUnit = 12.sp,
    textAlign: TextAlign = TextAlign.Center
) {
    // The state is keyed on the text and the target size, so a new delta or a resized box starts
    // again at the full target before shrinking.
    var fontSizeValue by remember(text, targetTextSize) { mutableStateOf(targetTextSize.value) }
    
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = maxLines,
        fontSize = fontSizeValue.sp,
        onTextLayout = { textLayoutResult ->
            // Shrink in half-point steps until the text fits or the minimum size is reached
            if (textLayoutResult.hasVisualOverflow && fontSizeValue > minTextSize.value) {
                // Each change to the state causes another layout pass. Going from a 30.sp target
                // down to the 12.sp floor takes at most 36 half-point steps.
                fontSizeValue = (fontSizeValue - 0.5f).coerceAtLeast(minTextSize.value)
            }
        }
    )
}
