/*
 * Draws a card with two circular gauges, one for engine water temperature and one for oil
 * temperature. EngineTempsCard treats both readings as Celsius. It turns each reading into a
 * clamped 0..1 fill fraction, picks a color band, formats the text in °C or °F, and derives a
 * scale from the card height. It passes all of these to TempDial, which animates the fraction,
 * draws a 270° track with a colored arc over it, and centers the title and value text, using
 * larger sizes when LocalUncMode is true.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem

@Composable
fun EngineTempsCard(
    modifier: Modifier = Modifier,
    waterTemp: Float,
    oilTemp: Float,
    measurementSystem: MeasurementSystem
) {
    DashboardCard(modifier = modifier, title = "Engine Temps") {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 4.dp, top = 1.dp, end = 4.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // The scale is the available height over 180, clamped to 0.40..5, so 90dp gives 0.5
            // and 36dp gives 0.2, raised to 0.40; padding, dial size, spacing and font sizes all
            // multiply by it.
            val scaleFactor = (maxHeight.value / 180f).coerceIn(0.40f, 5f)

            // A full water arc means 140 °C, so 70 °C fills half; readings below 0 or above 140
            // pin to an empty or full arc.
            val waterNormalized = (waterTemp / 140f).coerceIn(0f, 1f)
            // A full oil arc means 160 °C, so 120 °C fills three quarters.
            val oilNormalized = (oilTemp / 160f).coerceIn(0f, 1f)

            // Color thresholds for water temperature
            val waterColor = when {
                // The branches are tested top to bottom, so each covers from the previous bound up
                // to its own; exactly 100 °C is Hot, and 105 °C or more is Overheat.
                waterTemp < 75f -> Color(0xFF38BDF8) // Cool
                waterTemp < 100f -> Color(0xFF10B981) // Operating
                waterTemp < 105f -> Color(0xFFF59E0B) // Hot
                else -> Color(0xFFEF4444) // Overheat
            }

            // Color thresholds for oil temperature
            val oilColor = when {
                // The same top-down order applies: 115 °C is Hot warning and 125 °C or more is
                // Overheat.
                oilTemp < 85f -> Color(0xFF38BDF8) // Cool
                oilTemp < 115f -> Color(0xFF10B981) // Operating
                oilTemp < 125f -> Color(0xFFF59E0B) // Hot warning
                else -> Color(0xFFEF4444) // Overheat
            }

            val isImperial = measurementSystem == MeasurementSystem.IMPERIAL

            // The Fahrenheit value is converted from the Celsius reading and then truncated by
            // toInt, so 100 °C shows 212 °F and a converted 188.96 shows 188.
            val waterDisplayValue = if (isImperial) {
                "${(waterTemp * 1.8f + 32f).toInt()} °F"
            } else {
                "${waterTemp.toInt()} °C"
            }

            val oilDisplayValue = if (isImperial) {
                "${(oilTemp * 1.8f + 32f).toInt()} °F"
            } else {
                "${oilTemp.toInt()} °C"
            }

            // SpaceEvenly gives equal gaps around both dials, and the side padding shrinks or
            // grows with the scale.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (6 * scaleFactor).dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TempDial(
                    title = "WATER",
                    displayVal = waterDisplayValue,
                    fraction = waterNormalized,
                    color = waterColor,
                    scale = scaleFactor
                )
                TempDial(
                    title = "OIL",
                    displayVal = oilDisplayValue,
                    fraction = oilNormalized,
                    color = oilColor,
                    scale = scaleFactor
                )
            }
        }
    }
}

@Composable
private fun TempDial(
    title: String,
    displayVal: String,
    fraction: Float,
    color: Color,
    scale: Float
) {
    // The mode is read once per composition and sets the dial size, stroke width, font sizes and
    // spacing below.
    val isUncMode = LocalUncMode.current
    // Dial size scales with the card; larger in UNC mode
    val dialSize = if (isUncMode) 115.dp * scale else 75.dp * scale

    // When the fraction changes, the arc sweeps toward the new value instead of jumping; on first
    // composition it starts at the target.
    val animatedFraction by animateFloatAsState(
        targetValue = fraction
    )

    Box(
        modifier = Modifier.size(dialSize),
        contentAlignment = Alignment.Center
    ) {
        // Compose measures arc angles clockwise from three o'clock, so starting at 135° and
        // sweeping 270° leaves a 90° gap centered at the bottom; a fraction of 0.5 ends the arc at
        // the top.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            // The stroke width stays fixed in dp and does not follow the scale, unlike the dial
            // size.
            val strokeWidth = (if (isUncMode) 8f else 4.5f).dp.toPx()
            // Track background
            drawArc(
                color = Color(0x15FFFFFF),
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )

            // Value arc
            drawArc(
                color = color,
                startAngle = 135f,
                sweepAngle = 270f * animatedFraction,
                useCenter = false,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )
        }
        // Box stacks its children, so this text column sits centered over the arcs.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // At scale 1, the title is 9sp and the value 12sp in normal mode, and 13sp and 24sp in
            // UNC mode.
            Text(
                text = title,
                color = Color.LightGray.copy(alpha = 0.6f),
                fontSize = (if (isUncMode) 13 * scale else 9 * scale).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height((if (isUncMode) 3 * scale else 2 * scale).dp))
            Text(
                text = displayVal,
                color = Color.White,
                fontSize = (if (isUncMode) 24 * scale else 12 * scale).sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
