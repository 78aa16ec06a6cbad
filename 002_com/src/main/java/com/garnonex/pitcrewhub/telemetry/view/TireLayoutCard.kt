/*
 * Draws a card with the four tyres laid out as a 2×2 top-down diagram. Each tyre shows its
 * temperature and how far its surface speed differs from the car's speed, and a footer shows track
 * time and time of day. TireLayoutCard accepts at most one GTData sample per 500 ms, derives the
 * per-tyre values, computes one scale factor from the space available and passes everything to
 * TireVisualBlock. TireVisualBlock pairs TireInfoContent with TireRectangleContent, and
 * formatSpeedDiff turns the km/h difference into an arrow and signed one-decimal text. When
 * LocalUncMode is set, tyres and text grow and the speed difference and footer are dropped.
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
import com.garnonex.pitcrewhub.telemetry.model.GT7TimeOfDay
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

@Composable
fun TireLayoutCard(
    modifier: Modifier = Modifier,
    data: GTData?,
    measurementSystem: MeasurementSystem,
) {
    // The snapshot actually drawn, remembered across recompositions so that samples arriving
    // between accepted updates can be skipped.
    var displayedData by remember { mutableStateOf(data) }
    // Starts at 0, so the first composition always passes the 500 ms check below and shows the
    // incoming data.
    var lastUpdateMs by remember { mutableStateOf(0L) }
    val now = getCurrentTimeMillis()
    // Throttle: if a sample was accepted at 1000 ms, a pass at 1300 ms keeps showing it and a pass
    // at 1500 ms accepts the new one. A null sample is taken at once, so the card clears without
    // waiting.
    if (now - lastUpdateMs >= 500 || data == null) {
        displayedData = data
        lastUpdateMs = now
    }

    // Missing data turns every tyre value into 0, which gives 0 temperatures and 0 tyre speeds.
    val tyreTempFL = displayedData?.tyreTempFL ?: 0f
    val tyreTempFR = displayedData?.tyreTempFR ?: 0f
    val tyreTempRL = displayedData?.tyreTempRL ?: 0f
    val tyreTempRR = displayedData?.tyreTempRR ?: 0f

    val wheelVelocityFL = displayedData?.wheelVelocityFL ?: 0f
    val wheelVelocityFR = displayedData?.wheelVelocityFR ?: 0f
    val wheelVelocityRL = displayedData?.wheelVelocityRL ?: 0f
    val wheelVelocityRR = displayedData?.wheelVelocityRR ?: 0f

    val tyreRadiusFL = displayedData?.tyreRadiusFL ?: 0f
    val tyreRadiusFR = displayedData?.tyreRadiusFR ?: 0f
    val tyreRadiusRL = displayedData?.tyreRadiusRL ?: 0f
    val tyreRadiusRR = displayedData?.tyreRadiusRR ?: 0f

    // Tyre surface speed is the radius times the wheel velocity, scaled by 3.6, the factor from
    // metres per second to km/h. abs makes wheels spinning backwards count as positive speed.
    // These values are only shown as a difference from carSpeed.
    val tireSpeedFL = kotlin.math.abs(3.6f * tyreRadiusFL * wheelVelocityFL)
    val tireSpeedFR = kotlin.math.abs(3.6f * tyreRadiusFR * wheelVelocityFR)
    val tireSpeedRL = kotlin.math.abs(3.6f * tyreRadiusRL * wheelVelocityRL)
    val tireSpeedRR = kotlin.math.abs(3.6f * tyreRadiusRR * wheelVelocityRR)

    // carSpeed is used unconverted, so the subtraction in TireInfoContent stays in one unit. Any
    // mph conversion happens afterwards in formatSpeedDiff.
    val carSpeed = displayedData?.carSpeed ?: 0f
    // Only the legend uses speedUnit. Temperatures are always labelled in °C and shown as
    // received.
    val speedUnit = if (measurementSystem == MeasurementSystem.IMPERIAL) "mph" else "km/h"

    DashboardCard(
        modifier = modifier,
        titleText = "Tyres",
        bottomText = "[°C] • [$speedUnit]"
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Constraint sizes as plain dp numbers, used to scale every size in the card.
            val cardMaxWidthVal = maxWidth.value
            val cardMaxHeightVal = maxHeight.value

            // Zero or unbounded space draws nothing, instead of computing a scale from a zero or
            // infinite ratio.
            if (cardMaxWidthVal <= 0f || cardMaxHeightVal <= 0f || cardMaxWidthVal.isInfinite() || cardMaxHeightVal.isInfinite()) return@BoxWithConstraints

            val isUncMode = LocalUncMode.current
            // The layout is designed for a 200-wide area, 140 tall or 110 in UNC mode. The tighter
            // axis wins: 300×210 gives 1.5 on both axes, while 100×280 gives min(0.5, 2) = 0.5.
            // The result is clamped to 0.2..3.
            val scaleX = cardMaxWidthVal / 200f
            val scaleY = cardMaxHeightVal / (if (isUncMode) 110f else 140f)
            val scale = minOf(scaleX, scaleY).coerceIn(0.2f, 3f)

            // Tire rectangle (conditionally scaled)
            val rectW = (if (isUncMode) 36f * scale else 28f * scale).dp
            val rectH = (if (isUncMode) 60f * scale else 48f * scale).dp
            // rowSpace is the horizontal gap between the left and right tyre columns. colSpace is
            // the vertical gap between a front and a rear tyre.
            val rowSpace = (if (isUncMode) 16f * scale else 12f * scale).dp
            val colSpace = (if (isUncMode) 10f * scale else 8f * scale).dp

            // Time-of-day derived from timeOnTrack (ms)
            val trackTimeMs = displayedData?.timeOnTrack ?: 0
            // A missing or zero timeOnTrack counts as no time, and the footer then shows the
            // dimmed placeholder.
            val hasTrackTime = trackTimeMs > 0
            val timeOfDay = if (hasTrackTime) GT7TimeOfDay.fromTimeOnTrackMs(trackTimeMs) else null
            val trackTimeStr = if (hasTrackTime) GT7TimeOfDay.formatTrackTime(trackTimeMs, false) else ""

            // Outside UNC mode, the diagram Box takes weight(1f) and SpaceBetween pins the stats
            // row to the bottom. In UNC mode there is no stats row and the diagram is centred.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = (4f * scale).dp, vertical = (2f * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = if (isUncMode) Arrangement.Center else Arrangement.SpaceBetween
            ) {
                // ── Diagram area ──
                Box(
                    modifier = if (isUncMode) Modifier.fillMaxWidth() else Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // --- Left side tires ---
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.End
                        ) {
                            // Left-side blocks use alignRight = true, which places the numbers to
                            // the left of the rectangle, on the outer side of the diagram.
                            // Alignment.End keeps the rectangles against the central gap.
                            TireVisualBlock(
                                label = "FL",
                                temp = tyreTempFL,
                                speed = tireSpeedFL,
                                carSpeed = carSpeed,
                                alignRight = true,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scale,
                                measurementSystem = measurementSystem
                            )
                            Spacer(Modifier.height(colSpace))
                            TireVisualBlock(
                                label = "RL",
                                temp = tyreTempRL,
                                speed = tireSpeedRL,
                                carSpeed = carSpeed,
                                alignRight = true,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scale,
                                measurementSystem = measurementSystem
                            )
                        }

                        Spacer(Modifier.width(rowSpace))

                        // --- Right side tires ---
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Right-side blocks mirror the left: the rectangle comes first and the
                            // numbers sit on the outer, right side.
                            TireVisualBlock(
                                label = "FR",
                                temp = tyreTempFR,
                                speed = tireSpeedFR,
                                carSpeed = carSpeed,
                                alignRight = false,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scale,
                                measurementSystem = measurementSystem
                            )
                            Spacer(Modifier.height(colSpace))
                            TireVisualBlock(
                                label = "RR",
                                temp = tyreTempRR,
                                speed = tireSpeedRR,
                                carSpeed = carSpeed,
                                alignRight = false,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scale,
                                measurementSystem = measurementSystem
                            )
                        }
                    }
                }

                // Bottom stats area (only show when not in UNC mode)
                if (!isUncMode) {
                    // Footer row. Every size is multiplied by scale so it shrinks and grows with
                    // the tyre diagram.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = (1f * scale).dp, bottom = (1f * scale).dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Checking timeOfDay for null also smart-casts it for the icon, name and
                        // colour accesses below. If either check fails, the placeholder branch is
                        // drawn.
                        if (hasTrackTime && timeOfDay != null) {
                            // Clock + track time
                            androidx.compose.material3.Text(
                                text = "🕒",
                                fontSize = (10f * scale).sp,
                                lineHeight = (10f * scale).sp
                            )
                            Spacer(Modifier.width((3f * scale).dp))
                            androidx.compose.material3.Text(
                                text = trackTimeStr,
                                color = androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.85f),
                                fontSize = (9.5f * scale).sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                lineHeight = (9.5f * scale).sp,
                                softWrap = false,
                                maxLines = 1
                            )
                            Spacer(Modifier.width((6f * scale).dp))
                            // Separator dot
                            androidx.compose.material3.Text(
                                text = "•",
                                color = androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.4f),
                                fontSize = (8f * scale).sp,
                                lineHeight = (8f * scale).sp
                            )
                            Spacer(Modifier.width((6f * scale).dp))
                            // Time-of-day icon + name
                            androidx.compose.material3.Text(
                                text = timeOfDay.icon,
                                fontSize = (10f * scale).sp,
                                lineHeight = (10f * scale).sp
                            )
                            Spacer(Modifier.width((3f * scale).dp))
                            // accentColorHex goes to the Color constructor, which reads a packed
                            // ARGB number. Alpha is then set to 0.9 regardless of what the value
                            // carried.
                            androidx.compose.material3.Text(
                                text = timeOfDay.displayName,
                                color = androidx.compose.ui.graphics.Color(timeOfDay.accentColorHex).copy(alpha = 0.9f),
                                fontSize = (9f * scale).sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = (9f * scale).sp,
                                softWrap = false,
                                maxLines = 1
                            )
                        } else {
                            // Dimmed placeholder when time not yet available
                            androidx.compose.material3.Text(
                                text = "🕒",
                                color = androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.3f),
                                fontSize = (10f * scale).sp,
                                lineHeight = (10f * scale).sp
                            )
                            Spacer(Modifier.width((3f * scale).dp))
                            // The placeholder keeps the same font, size and monospace family as
                            // the real time text, so the footer height does not change when track
                            // time appears.
                            androidx.compose.material3.Text(
                                text = "--:--",
                                color = androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.3f),
                                fontSize = (9.5f * scale).sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                lineHeight = (9.5f * scale).sp,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TireRectangleContent(
    label: String,
    color: Color,
    width: Dp,
    height: Dp,
    scale: Float
) {
    // Floors keep the shape visible at small scales: at scale 0.2 the radius would be 0.8, so it
    // becomes 1dp, and the border would be 0.2, so it becomes 0.5dp.
    val cornerRadius = (4f * scale).coerceAtLeast(1f).dp
    val borderWidth = (1f * scale).coerceAtLeast(0.5f).dp
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(color, RoundedCornerShape(cornerRadius))
            .border(borderWidth, Color.White.copy(alpha = 0.2f), RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        // The corner label such as FL or RR, kept on one line so a narrow rectangle clips it
        // rather than wrapping it.
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = (10f * scale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (10f * scale).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

// Returns the arrow and the signed speed difference with one decimal, in the selected unit.
private fun formatSpeedDiff(diffKmH: Float, measurementSystem: MeasurementSystem): Pair<String, String> {
    val isImperial = measurementSystem == MeasurementSystem.IMPERIAL
    // The conversion is applied to the difference only. The ±0.05 thresholds below are therefore
    // in the displayed unit.
    val diff = if (isImperial) diffKmH * 0.621371f else diffKmH
    val absDiff = kotlin.math.abs(diff)
    // A difference within ±0.05 still gets the up arrow, so only the ± prefix marks it as level.
    val arrow = when {
        diff > 0.05f -> "▲"
        diff < -0.05f -> "▼"
        else -> "▲"
    }
    val prefix = when {
        diff > 0.05f -> "+"
        diff < -0.05f -> "-"
        else -> "±"
    }
    // Rounds to one decimal by adding 0.5 to tenths and truncating: 2.46 becomes 25.1, then 25, so
    // the result is 2 and 5, giving "+2.5". In imperial, 10 km/h becomes 6.21371, then 62.64, then
    // 62, giving "+6.2". -0.03 gives "±0.0".
    val rounded = (absDiff * 10f + 0.5f).toInt() / 10
    val decimal = (absDiff * 10f + 0.5f).toInt() % 10
    return Pair(arrow, "$prefix$rounded.$decimal")
}

@Composable
fun TireInfoContent(
    temp: Float,
    speed: Float,
    carSpeed: Float,
    alignRight: Boolean,
    scale: Float,
    measurementSystem: MeasurementSystem
) {
    // Read here so that TireInfoContent can be used on its own, without receiving the mode from
    // the caller.
    val isUnc  = LocalUncMode.current
    val diffKmH  = speed - carSpeed
    val diffColor = when {
        // The colour thresholds are ±0.5 km/h, while the arrow and sign use ±0.05 in the display
        // unit. A tyre 0.3 km/h faster therefore shows "▲ +0.3" in blue.
        speed < carSpeed - 0.5f -> Color(0xFFEF4444)  // red – slower than the car
        speed > carSpeed + 0.5f -> Color(0xFFA855F7)  // purple – faster than the car
        else                    -> Color(0xFF38BDF8)  // blue – matching the car
    }
    // The difference is passed in km/h whatever the selected system, and formatSpeedDiff does the
    // unit conversion.
    val (arrow, diffNum) = formatSpeedDiff(diffKmH, measurementSystem)
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start
    ) {
        // toInt truncates toward zero, so 89.9 shows as 89 and -0.5 shows as 0. The text colour
        // comes from getTireTextColor with the same temperature.
        Text(
            text = "${temp.toInt()}",
            color = getTireTextColor(temp),
            fontSize = (if (isUnc) 36f * scale else 19f * scale).sp,
            fontWeight = FontWeight.Black,
            lineHeight = (if (isUnc) 36f * scale else 19f * scale).sp,
            softWrap = false,
            maxLines = 1
        )
        // In UNC mode only the enlarged temperature is drawn, with no speed difference.
        if (!isUnc) {
            // Arrow + colored signed difference
            Text(
                text = "$arrow $diffNum",
                color = diffColor,
                fontSize = (12f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (12f * scale).sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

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
    // The rectangle fill depends only on temperature, through getTireColor.
    val color = getTireColor(temp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy((4f * scale).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The order of children decides which side the numbers appear on. With alignRight they
        // come before the rectangle, so left-column tyres show their text on the left, away from
        // the centre.
        if (alignRight) {
            TireInfoContent(temp, speed, carSpeed, true, scale, measurementSystem)
            TireRectangleContent(label, color, rectWidth, rectHeight, scale)
        } else {
            TireRectangleContent(label, color, rectWidth, rectHeight, scale)
            TireInfoContent(temp, speed, carSpeed, false, scale, measurementSystem)
        }
    }
}
