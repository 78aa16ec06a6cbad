/*
 * Renders the "Lap & Fuel" dashboard card, which shows the lap counter and the remaining fuel side
 * by side with a thin divider between them. Every font size, gap and padding is multiplied by one
 * scale factor, taken from the space the card gets, so the layout grows and shrinks as a whole.
 * Fuel text turns red below fifteen percent of capacity.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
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

/**
 * A currentLap of zero is shown as "Out", and a totalLaps of zero or less hides the total. A
 * fuelCapacity of zero or less makes the percentage 0.
 */
@Composable
fun LapFuelCard(
    modifier: Modifier = Modifier,
    currentLap: Int,
    totalLaps: Int,
    currentFuel: Float,
    fuelCapacity: Float,
    measurementSystem: MeasurementSystem
) {
    DashboardCard(modifier = modifier, title = "Lap & Fuel") {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Scale content relative to a 250x180 reference size
            val widthScale = maxWidth.value / 250f
            val heightScale = maxHeight.value / 180f
            // The smaller ratio wins so the content fits both ways: a 500x180 slot gives
            // widthScale 2 and heightScale 1, so scale is 1. The clamp keeps very small or very
            // large slots readable, so a 50-wide slot gives 0.2, which is raised to 0.35.
            val scale = minOf(widthScale, heightScale).coerceIn(0.35f, 5f)

            // Padding scales with the content, but the divider between the sections stays 1dp wide
            // at every scale.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp * scale),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // --- Lap Section ---
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Lap",
                        color = Color.Gray,
                        fontSize = 15.sp * scale,
                        fontWeight = FontWeight.Medium,
                        softWrap = false,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(4.dp * scale))
                    // Traced cases: lap 0 of 20 gives "Out/20", lap 0 with no total gives "Out",
                    // lap 3 of 20 gives "3/20", and lap 3 with no total gives "3".
                    Text(
                        text = if (currentLap == 0 && totalLaps > 0) {
                            "Out/$totalLaps"
                        } else if (currentLap == 0) {
                            "Out"
                        } else if (totalLaps > 0) {
                            "$currentLap/$totalLaps"
                        } else {
                            "$currentLap"
                        },
                        color = Color.White,
                        fontSize = 28.sp * scale,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }

                // --- Divider ---
                Spacer(
                    modifier = Modifier
                        .width(1.dp)
                        .height(50.dp * scale)
                        .background(Color.White.copy(alpha = 0.1f))
                )

                // --- Fuel Section ---
                val pct = if (fuelCapacity > 0) (currentFuel / fuelCapacity * 100).toInt() else 0
                // pct is truncated toward zero, so 7.2 of 50 is 14.4, which becomes 14 and turns
                // the text red. A capacity of zero yields pct 0, which also shows red.
                val mainTextColor = if (pct < 15) Color.Red else Color.White
                val pctTextColor = if (pct < 15) Color.Red else Color.LightGray

                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Fuel Remaining",
                        color = Color.Gray,
                        fontSize = 15.sp * scale,
                        fontWeight = FontWeight.Medium,
                        softWrap = false,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(4.dp * scale))
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The raw currentFuel goes to SettingsManager.formatFuel with the given
                        // measurement system. The percentage is still computed from the raw
                        // values, so currentFuel and fuelCapacity must be in the same unit.
                        Text(
                            text = SettingsManager.formatFuel(currentFuel, measurementSystem),
                            color = mainTextColor,
                            fontSize = 28.sp * scale,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(4.dp * scale))
                        // The row aligns its children to the bottom. This bottom padding, scaled
                        // like the fonts, lifts the smaller percentage text slightly beside the
                        // larger fuel value.
                        Text(
                            text = "($pct%)",
                            modifier = Modifier.padding(bottom = 2.dp * scale),
                            color = pctTextColor,
                            fontSize = 14.sp * scale,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
