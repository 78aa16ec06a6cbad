/*
 * Shows a dashboard card with the current fuel amount, its percentage of capacity, fuel used per
 * lap and laps remaining, all sized to the space the card is given. One scale factor, taken from
 * the available width and height, multiplies every font size, spacer and padding, so the whole
 * layout grows and shrinks together. SettingsManager formats the fuel amounts for the chosen
 * measurement system, and formatFloat formats laps left. A missing per-lap or laps-left value
 * shows "--", and low fuel or few remaining laps turn the text red.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import kotlin.math.min

/**
 * currentFuel is passed unchanged to SettingsManager.formatFuel, so it must be in whatever unit
 * that formatter expects; fuelCapacity must be in the same unit for the percentage to mean
 * anything.
 */
@Composable
fun FuelCard(
    modifier: Modifier = Modifier,
    currentFuel: Float,
    fuelCapacity: Float,
    fuelPerLap: Float?,
    lapsLeft: Float?,
    measurementSystem: MeasurementSystem
) {
    DashboardCard(
        modifier = modifier,
        title = "Fuel Stats"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Scale content relative to a 250x180 reference card size
            val scaleFromWidth = maxWidth.value / 250f
            val scaleFromHeight = maxHeight.value / 180f
            // The smaller ratio wins, so the content fits the tighter dimension: a 500x180 area
            // gives 2.0 from width and 1.0 from height, so the factor is 1.0.
            val scaleFactor = min(scaleFromWidth, scaleFromHeight)
            // Clamping keeps tiny or huge cards readable: a box 50 wide and 180 tall gives 0.2,
            // which is raised to 0.35.
            val finalScaleFactor = scaleFactor.coerceIn(0.35f, 5f)

            // toInt truncates toward zero, and a capacity of zero or less gives 0 instead of
            // dividing by zero; for example, 7.9 of 60 gives 13.16, shown as 13.
            val pct = if (fuelCapacity > 0) (currentFuel / fuelCapacity * 100).toInt() else 0

            val liters = currentFuel

            val mainFontSize = (32f * finalScaleFactor).sp
            val pctFontSize = (16f * finalScaleFactor).sp

            // Any percentage under 15 turns both the main amount and the percentage red, so 13
            // from the example above is red and 15 is not.
            val mainTextColor = if (pct < 15) Color.Red else Color.White
            val pctTextColor = if (pct < 15) Color.Red else Color.LightGray

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Bottom alignment, together with the scaled bottom padding on the percentage,
                // keeps the smaller label level with the foot of the large amount.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = SettingsManager.formatFuel(liters, measurementSystem),
                        color = mainTextColor,
                        fontSize = mainFontSize,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width((5f * finalScaleFactor).dp))
                    Text(
                        text = "($pct%)",
                        color = pctTextColor,
                        fontSize = pctFontSize,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = (3f * finalScaleFactor).dp),
                        softWrap = false,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.height((6f * finalScaleFactor).dp))
                // SpaceEvenly gives the per-lap and laps-left columns equal gaps across the full
                // card width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Per Lap",
                            color = Color.Gray,
                            fontSize = (15f * finalScaleFactor).sp,
                            softWrap = false,
                            maxLines = 1
                        )
                        // A null fuelPerLap shows "--" and skips the formatter.
                        Text(
                            text = fuelPerLap?.let { SettingsManager.formatFuelPerLap(it, measurementSystem) } ?: "--",
                            color = Color.White,
                            fontSize = (26f * finalScaleFactor).sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Laps Left",
                            color = Color.Gray,
                            fontSize = (15f * finalScaleFactor).sp,
                            softWrap = false,
                            maxLines = 1
                        )
                        // Laps left is shown to one decimal place, red below 2 laps and green
                        // otherwise; because the colour check needs a non-null value, the "--"
                        // placeholder is green.
                        Text(
                            text = lapsLeft?.let { formatFloat(it, 1) } ?: "--",
                            color = if (lapsLeft != null && lapsLeft < 2f) Color.Red else Color(0xFF10B981),
                            fontSize = (26f * finalScaleFactor).sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
