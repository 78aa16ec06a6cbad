/*
 * Shows the current lap beside the remaining fuel or battery level in one dashboard card, with all
 * text and spacing scaled from the card's measured size. The fuel percentage is worked out once
 * and passed to FuelReadoutWithBar as an integer and as a fraction, together with the raw fuel
 * values. When LocalUncMode is set, the labels are dropped and the lap number and divider are
 * drawn larger. Battery mode applies when the caller flags it or when the capacity is zero or
 * less.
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

@Composable
fun LapFuelCard(
    modifier: Modifier = Modifier,
    currentLap: Int,
    totalLaps: Int,
    currentFuel: Float,
    fuelCapacity: Float,
    measurementSystem: MeasurementSystem,
    isTimeTrialMode: Boolean = false,
    isElectric: Boolean = fuelCapacity <= 0f
) {
    // The capacity check is repeated here, so a caller passing isElectric = false with a capacity
    // of zero or less still gets battery mode.
    val isEv = isElectric || fuelCapacity <= 0f
    DashboardCard(
        modifier = modifier,
        title = if (isEv) "Lap & Battery" else "Lap & Fuel",
        contentPadding = 0.dp
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(vertical = 0.dp), contentAlignment = Alignment.Center) {
            val isUncMode = LocalUncMode.current
            // Both scales are relative to a 250 by 180 reference size. For example, a 500 by 180
            // card gives widthScale 2 and heightScale 1, so digitScale is 1: the tighter axis sets
            // the size.
            val widthScale = maxWidth.value / 250f
            val heightScale = maxHeight.value / 180f
            
            // Take the digit size directly from the fraction of the card
            val digitScale = kotlin.math.min(widthScale, heightScale).coerceIn(0.35f, 5.0f)

            val labelColor = Color.Gray
            
            // Shared logic for fuel
            val fuelPercentInt = if (isEv) {
                // In battery mode, currentFuel 0.42 becomes 42 and 73 becomes 73. A value of zero
                // or below shows as 100.
                if (currentFuel > 0) {
                    // Values up to 1.0 are treated as a fraction, larger ones as a percentage
                    if (currentFuel <= 1.0f) (currentFuel * 100f).toInt().coerceIn(0, 100)
                    else currentFuel.toInt().coerceIn(0, 100)
                } else 100
            } else {
                // The percentage is truncated and not rounded, so 59.9 of 100 shows as 59. Results
                // are clamped, so overfilling never exceeds 100.
                if (fuelCapacity > 0) {
                    (currentFuel / fuelCapacity * 100).toInt().coerceIn(0, 100)
                } else 0
            }
            
            // The bar fraction comes from the truncated integer, so the bar and the printed
            // percentage always agree.
            val fuelPercentFloat = (fuelPercentInt / 100f).coerceIn(0f, 1f)

            // Horizontal padding grows with digitScale, so the two halves keep their proportions
            // as the card resizes.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = (8 * digitScale).dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Side: Lap
                Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    if (!isUncMode) {
                        Text(
                            text = "Lap",
                            color = labelColor,
                            fontSize = (15 * digitScale).sp,
                            fontWeight = FontWeight.Medium,
                            softWrap = false,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.height((4 * digitScale).dp))
                    }
                    // Lap 0 is shown as "Out". A totalLaps of zero or less drops the denominator,
                    // so 3 of 10 gives "3/10", 0 of 10 gives "Out/10", and 3 of 0 gives "3".
                    val lapText = when {
                        currentLap == 0 && totalLaps > 0 -> "Out/$totalLaps"
                        currentLap == 0 -> "Out"
                        totalLaps > 0 -> "$currentLap/$totalLaps"
                        else -> "$currentLap"
                    }
                    // With the label removed in UNC mode, the lap number takes that space at 54
                    // times digitScale instead of 28.
                    Text(
                        text = lapText,
                        color = Color.White,
                        fontSize = if (isUncMode) (54 * digitScale).sp else (28 * digitScale).sp,
                        fontWeight = FontWeight.Black,
                        softWrap = false,
                        maxLines = 1
                    )
                }

                // Subtle Center Divider
                Spacer(
                    modifier = Modifier
                        .width(1.dp)
                        .height(if (isUncMode) (75 * digitScale).dp else (50 * digitScale).dp)
                        .background(Color.White.copy(alpha = 0.1f))
                )
                
                // Right Side: Fuel
                Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    if (!isUncMode) {
                        Text(
                            text = if (isEv) "Battery Level" else "Fuel Remaining",
                            color = labelColor,
                            fontSize = (15 * digitScale).sp,
                            fontWeight = FontWeight.Medium,
                            softWrap = false,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.height((2.5f * digitScale).dp))
                    }
                
                    // The readout is drawn at 95% of digitScale. It receives the raw fuel and
                    // capacity alongside the precomputed percentage, and the unit choice comes
                    // from measurementSystem.
                    FuelReadoutWithBar(
                        currentFuel = currentFuel,
                        fuelCapacity = fuelCapacity,
                        fraction = fuelPercentFloat,
                        percentage = fuelPercentInt,
                        scale = digitScale * 0.95f,
                        isUncMode = isUncMode,
                        measurementSystem = measurementSystem,
                        isElectric = isEv
                    )
                }
            }
        }
    }
}
