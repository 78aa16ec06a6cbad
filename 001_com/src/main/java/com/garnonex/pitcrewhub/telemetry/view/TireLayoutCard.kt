/*
 * Renders a four-corner tyre panel from a nullable telemetry sample, showing each tyre's
 * temperature and how far its surface speed differs from the car's speed. TireLayoutCard holds the
 * last shown sample in remembered state and swaps it at most every 500 ms. It derives per-tyre
 * speeds and sizes every element from one height-based scale, then places two TireVisualBlock
 * columns either side of a centre gap. Each block pairs a coloured TireRectangleContent with a
 * TireInfoContent, which uses formatSpeedDiff to turn the km/h difference into an arrow and a
 * signed one-decimal string in the chosen unit.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs

/**
 * Missing fields fall back to 0, so a null sample draws every tyre at 0 degrees with zero speed
 * difference. The speed unit only changes the header and the converted difference text, never the
 * speed thresholds.
 */
@Composable
fun TireLayoutCard(modifier: Modifier = Modifier, data: GTData?, measurementSystem: MeasurementSystem) {
    // Seeded with the first sample; the remembered pair persists across recompositions and acts as
    // a throttle so digits stay readable while telemetry streams in.
    var displayedData by remember { mutableStateOf(data) }
    var lastUpdateMs by remember { mutableStateOf(0L) }
    val currentTimeMs = getCurrentTimeMillis()

    // A null sample bypasses the 500 ms window and clears the display at once. The starting
    // timestamp of 0 makes the first check pass, and the check only runs when the card recomposes.
    if (currentTimeMs - lastUpdateMs >= 500 || data == null) {
        displayedData = data
        lastUpdateMs = currentTimeMs
    }

    // All values below come from the throttled copy, so temperatures and speeds shown together
    // always belong to the same sample.
    val tyreTempFL = displayedData?.tyreTempFL ?: 0f
    val tyreTempFR = displayedData?.tyreTempFR ?: 0f
    val tyreTempRL = displayedData?.tyreTempRL ?: 0f
    val tyreTempRR = displayedData?.tyreTempRR ?: 0f

    val wheelVelFL = displayedData?.wheelVelocityFL ?: 0f
    val wheelVelFR = displayedData?.wheelVelocityFR ?: 0f
    val wheelVelRL = displayedData?.wheelVelocityRL ?: 0f
    val wheelVelRR = displayedData?.wheelVelocityRR ?: 0f
    
    // Tyre radius in meters
    val radiusFL = displayedData?.tyreRadiusFL ?: 0f
    val radiusFR = displayedData?.tyreRadiusFR ?: 0f
    val radiusRL = displayedData?.tyreRadiusRL ?: 0f
    val radiusRR = displayedData?.tyreRadiusRR ?: 0f
    
    // Calculate individual tyre speeds (abs(3.6 * radius * wheelVelocity) kph)
    val tireSpeedFL = abs(3.6f * radiusFL * wheelVelFL)
    // Every corner uses this formula. With radius 0.33 and wheel velocity -50, abs(3.6 * 0.33 *
    // -50) = 59.4, so a negative velocity still yields a positive speed.
    val tireSpeedFR = abs(3.6f * radiusFR * wheelVelFR)
    val tireSpeedRL = abs(3.6f * radiusRL * wheelVelRL)
    val tireSpeedRR = abs(3.6f * radiusRR * wheelVelRR)
    
    // Car speed for comparison
    val carSpeed = displayedData?.carSpeed ?: 0f

    // Only the label changes here; conversion of the shown difference happens in formatSpeedDiff.
    val speedUnit = if (measurementSystem == MeasurementSystem.IMPERIAL) "mph" else "km/h"

    DashboardCard(
        modifier = modifier,
        title = "Tyres",
        headerLeftText = "[°C] • [$speedUnit]"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Below either bound the card uses the tighter base sizes, but both branches still
            // multiply by the same scale.
            val isSmall = maxHeight < 140.dp || maxWidth < 220.dp
            // Scale tire sizes based on available height
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            
            // Example: maxHeight 120 dp and maxWidth 300 dp give isSmall true and scale 0.667, so
            // tyres become about 17.3 x 30.7 dp with spacers of 5.3 and 4 dp.
            val tireWidth = if (isSmall) (26 * scale).dp else (31 * scale).dp
            val tireHeight = if (isSmall) (46 * scale).dp else (55 * scale).dp
            val horizontalSpacer = if (isSmall) (8 * scale).dp else (16 * scale).dp
            val verticalSpacer = if (isSmall) (6 * scale).dp else (11 * scale).dp

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Left blocks are end-aligned and right blocks start-aligned, so the four
                // rectangles sit against the central spacer like a car seen from above.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left Side (Front Left + Rear Left)
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.End
                    ) {
                        // Front Left
                        TireVisualBlock(
                            label = "FL",
                            temp = tyreTempFL,
                            speed = tireSpeedFL,
                            carSpeed = carSpeed,
                            alignRight = true,
                            rectWidth = tireWidth,
                            rectHeight = tireHeight,
                            scale = scale,
                            measurementSystem = measurementSystem
                        )
                        Spacer(modifier = Modifier.height(verticalSpacer))
                        // Rear Left
                         TireVisualBlock(
                            label = "RL",
                            temp = tyreTempRL,
                            speed = tireSpeedRL,
                            carSpeed = carSpeed,
                            alignRight = true,
                            rectWidth = tireWidth,
                            rectHeight = tireHeight,
                            scale = scale,
                            measurementSystem = measurementSystem
                        )
                    }

                    Spacer(modifier = Modifier.width(horizontalSpacer))

                    // Right Side (Front Right + Rear Right)
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Front Right
                        TireVisualBlock(
                            label = "FR",
                            temp = tyreTempFR,
                            speed = tireSpeedFR,
                            carSpeed = carSpeed,
                            alignRight = false,
                            rectWidth = tireWidth,
                            rectHeight = tireHeight,
                            scale = scale,
                            measurementSystem = measurementSystem
                        )
                        Spacer(modifier = Modifier.height(verticalSpacer))
                        // Rear Right
                        TireVisualBlock(
                            label = "RR",
                            temp = tyreTempRR,
                            speed = tireSpeedRR,
                            carSpeed = carSpeed,
                            alignRight = false,
                            rectWidth = tireWidth,
                            rectHeight = tireHeight,
                            scale = scale,
                            measurementSystem = measurementSystem
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tyre body at the given size with a fixed 4 dp corner radius and a faint white border.
 * The label font scales with the card so it keeps fitting inside the rectangle.
 */
@Composable
fun TireRectangleContent(label: String, color: Color, width: Dp, height: Dp, scale: Float) {
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(color, shape = RoundedCornerShape(4.dp))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = (10 * scale).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Takes a difference in km/h, converts it to mph when IMPERIAL is selected, and returns the arrow
 * and the signed text as a pair. Example: 10 km/h in imperial becomes 6.21371, giving ▲ and +6.2.
 */
private fun formatSpeedDiff(diffKmH: Float, measurementSystem: MeasurementSystem): Pair<String, String> {
    val conversionFactor = if (measurementSystem == MeasurementSystem.IMPERIAL) 0.621371f else 1.0f
    val diffConverted = diffKmH * conversionFactor
    
    val absDiff = kotlin.math.abs(diffConverted)
    // Differences within ±0.05 in the display unit count as equal and still show an up arrow.
    val arrow = when {
        diffConverted > 0.05f -> "▲"
        diffConverted < -0.05f -> "▼"
        else -> "▲"
    }
    // The same ±0.05 band chooses ±, so a tiny difference reads ±0.0 rather than +0.0 or -0.0.
    val sign = when {
        diffConverted > 0.05f -> "+"
        diffConverted < -0.05f -> "-"
        else -> "±"
    }
    // Round to one decimal place
    val roundedTimes10 = (absDiff * 10f + 0.5f).toInt()
    // Integer division and remainder build the decimal by hand, so the text never depends on
    // locale decimal separators.
    val numericPart = "${roundedTimes10 / 10}.${roundedTimes10 % 10}"
    
    return arrow to "$sign$numericPart"
}

/**
 * Colour and arrow use different bands. A difference of +0.3 km/h shows ▲ +0.3 but stays blue,
 * because colour needs more than 0.5 km/h either way.
 */
@Composable
fun TireInfoContent(temp: Float, speed: Float, carSpeed: Float, alignRight: Boolean, scale: Float, measurementSystem: MeasurementSystem) {
    val speedDiff = speed - carSpeed
    // The comparison uses the raw speeds, so the 0.5 band is in km/h whatever unit is displayed.
    val speedColor = when {
        speed < carSpeed - 0.5f -> Color(0xFFEF4444) // Red if slower
        speed > carSpeed + 0.5f -> Color(0xFFA855F7) // Purple if faster
        else -> Color(0xFF38BDF8) // Blue if equal
    }
    
    val (arrow, displaySpeed) = formatSpeedDiff(speedDiff, measurementSystem)

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start
    ) {
        // toInt truncates toward zero, so 85.9 degrees shows as 85. The colour comes from
        // getTireTextColor on the unrounded value.
        Text(
            text = temp.toInt().toString(),
            color = getTireTextColor(temp),
            fontSize = (20 * scale).sp,
            fontWeight = FontWeight.Black
        )
        
        Text(
            text = "$arrow $displaySpeed",
            color = speedColor,
            fontSize = (13 * scale).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The fill colour depends only on temperature. The gap between rectangle and text grows with scale
 * at 4 dp per unit.
 */
@Composable
fun TireVisualBlock(
    modifier: Modifier = Modifier,
    label: String,
    temp: Float,
    speed: Float,
    carSpeed: Float,
    alignRight: Boolean,
    rectWidth: Dp,
    rectHeight: Dp,
    scale: Float,
    measurementSystem: MeasurementSystem
) {
    val color = getTireColor(temp)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy((4 * scale).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left-side tyres put the text first, so the text sits on the outer edge and the rectangle
        // faces the centre gap. Right-side tyres reverse this to mirror them.
        if (alignRight) {
            // [Temp Speed]
            TireInfoContent(temp, speed, carSpeed, true, scale, measurementSystem)
            // [Label]
            TireRectangleContent(label, color, rectWidth, rectHeight, scale)
        } else {
            // [Label]
            TireRectangleContent(label, color, rectWidth, rectHeight, scale)
            // [Temp Speed]
            TireInfoContent(temp, speed, carSpeed, false, scale, measurementSystem)
        }
    }
}
