/*
 * Turns speed, yaw rate, throttle and brake readings into lateral, longitudinal and combined G
 * values and draws them as a gauge with a live dot, a short trail, a per-lap hit heatmap and a
 * metrics panel. The three top-level functions compute the G values. The composable calls them
 * again on every recomposition. Launched effects keyed on the inputs add bin counts to a
 * remembered state map and points to a remembered trail list, and the Canvas reads both on each
 * draw. The heatmap is emptied in composition when the lap number changes, and formatG builds the
 * total-G text.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlin.math.min

/**
 * Calculates centripetal acceleration metrics.
 */
fun calculateLateralG(speedKmh: Float, yawRateRadPerSec: Float): Float {
    // Converts km/h to m/s by dividing by 3.6 and clamps negative speeds to 0.
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    // Centripetal acceleration is v·ω, and the sign of the yaw rate is kept so the result is
    // signed. For example, 108 km/h is 30 m/s, and at 0.5 rad/s that gives 15 m/s², which divides
    // by standard gravity to about 1.53 G.
    val accelMps2 = speedMps * yawRateRadPerSec
    return accelMps2 / 9.80665f
}

/**
 * Models longitudinal G from pedal positions rather than measuring it. Braking gives a positive
 * value and throttle a negative one. Percentages are clamped to 0..100, and brake takes priority
 * whenever both pedals exceed the 1% dead zone.
 */
fun calculateLongitudinalG(speedKmh: Float, throttlePercent: Float, brakePercent: Float): Float {
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    val bp = (brakePercent / 100f).coerceIn(0f, 1f)
    val tp = (throttlePercent / 100f).coerceIn(0f, 1f)
    
    // With 216 km/h (60 m/s), maxBrakeG is 1.6 + min(1.0, 0.6) = 2.2, so 50% brake yields 1.1 G.
    return if (bp > 0.01f) {
        // Braking: Max peak braking scales with speed from 1.6G to 2.2G
        val maxBrakeG = 1.6f + (speedMps / 60f).coerceAtMost(0.6f)
        bp * maxBrakeG
    } else if (tp > 0.01f) {
        // Accelerating: Engine acceleration scales down as speed climbs
        val accelTorque = (1f - (speedMps / 90f)).coerceIn(0.25f, 1f)
        // The torque factor falls from 1 at standstill to its 0.25 floor at 90 m/s (324 km/h), so
        // full throttle gives -1.1 G at rest and -0.275 G at that speed.
        val maxEngineG = 1.1f * accelTorque
        -tp * maxEngineG
    } else {
        // Pedal inputs of 1% or less on both pedals read as coasting with zero longitudinal G.
        0f
    }
}

/**
 * Euclidean magnitude of the two axes, so it is never negative and drops the direction; 1.53
 * lateral and 1.1 longitudinal give about 1.88 G.
 */
fun calculateTotalG(lateralG: Float, longitudinalG: Float): Float {
    return kotlin.math.sqrt(lateralG * lateralG + longitudinalG * longitudinalG)
}

/**
 * Takes the yaw rate in rad/s and pedal inputs in percent, as the helper functions expect. The
 * heatmap and trail live in remember, so they persist across recompositions but start empty
 * whenever the card enters composition.
 */
@Composable
fun CentripetalAccelerationCard(
    modifier: Modifier = Modifier,
    speedKmh: Float,
    yawRate: Float,
    throttle: Float = 0f,
    brake: Float = 0f,
    currentLap: Int = 0
) {
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    val absYawRate = kotlin.math.abs(yawRate)
    
    val lateralG = calculateLateralG(speedKmh, yawRate)
    // Uses the absolute yaw rate so the m/s² readout is a magnitude, while lateralG keeps its sign
    // for left/right placement on the gauge.
    val centripetalAccelMps2 = speedMps * absYawRate
    val longitudinalG = calculateLongitudinalG(speedKmh, throttle, brake)
    val totalG = calculateTotalG(lateralG, longitudinalG)
    
    // 1. Smooth spring animation for live dot
    val animatedLatG by animateFloatAsState(
        targetValue = lateralG.coerceIn(-2.5f, 2.5f)
    )
    // Both animation targets are clamped to ±2.5 G, which the Canvas maps to maxRadius, so the
    // live dot cannot leave the outer ring; only the dot uses these animated values.
    val animatedLongG by animateFloatAsState(
        targetValue = longitudinalG.coerceIn(-2.5f, 2.5f)
    )
    
    // 2. Track heatmap density frequency grid (25x25 bins covering -2.5G to +2.5G)
    val gridSize = 25
    // Keys are binY * 25 + binX, in the range 0..624, and values are hit counts. A state map is
    // used so the Canvas redraws when counts change.
    val heatmapGrid = remember { mutableStateMapOf<Int, Int>() }
    
    // Automatically purge frequency counts and restart accumulation whenever the lap changes
    var prevLap by remember { mutableStateOf(currentLap) }
    // prevLap starts at the first lap value, so the first composition does not clear anything. A
    // later lap change empties the map in the same composition that draws it.
    if (currentLap != prevLap) {
        heatmapGrid.clear()
        prevLap = currentLap
    }
    
    // Count hits into the frequency matrix
    LaunchedEffect(speedKmh, yawRate, throttle, brake) {
        // The effect re-runs only when one of the four inputs changes, so a steady, unchanged
        // sample adds a single hit. Samples at or below 2 m/s (7.2 km/h), or within 0.08 G on both
        // axes, are ignored.
        if (speedMps > 2f && (kotlin.math.abs(lateralG) > 0.08f || kotlin.math.abs(longitudinalG) > 0.08f)) {
            // Clamp values and map them to a bin
            val clampedX = lateralG.coerceIn(-2.5f, 2.5f)
            val clampedY = longitudinalG.coerceIn(-2.5f, 2.5f)
            
            // Maps -2.5..2.5 G onto 0..1, and the 0.999 cap keeps +2.5 G in bin 24 instead of 25.
            // For example, lateral 1.53 gives 0.806 and bin 20, and longitudinal 1.1 gives 0.72
            // and bin 18, so key = 18 * 25 + 20 = 470.
            val normX = ((clampedX + 2.5f) / 5f).coerceIn(0f, 0.999f)
            val normY = ((clampedY + 2.5f) / 5f).coerceIn(0f, 0.999f)
            
            val binX = (normX * gridSize).toInt()
            val binY = (normY * gridSize).toInt()
            
            val key = binY * gridSize + binX
            val currentCount = heatmapGrid[key] ?: 0
            heatmapGrid[key] = currentCount + 1
        }
    }
    
    // 3. Short-term trail
    val trailPoints = remember { mutableStateListOf<Offset>() }
    // Keyed only on the G pair and fed with the raw, unclamped values. The list keeps the 15 most
    // recent points by dropping the oldest from index 0.
    LaunchedEffect(lateralG, longitudinalG) {
        val pt = Offset(lateralG, longitudinalG)
        trailPoints.add(pt)
        if (trailPoints.size > 15) trailPoints.removeAt(0)
    }
    
    // 4. Intensity colors
    val gColor = when {
        // Bands are chosen on totalG in ascending order, so the first matching threshold wins, and
        // the result colours the trail, dot and total readout.
        totalG < 0.8f -> Color(0xFF38BDF8) // Blue: Cruising/smooth
        totalG < 1.4f -> Color(0xFF22C55E) // Green: Normal driving
        totalG < 2.0f -> Color(0xFFF59E0B) // Amber: Hard cornering
        else -> Color(0xFFEF4444)         // Red: Extreme slide limits
    }

    DashboardCard(
        modifier = modifier,
        title = "Centripetal Accel"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // scale is relative to a 180 dp height and clamped to 0.4..5, and widthScale to a 280
            // dp width, clamped to 0.35..1. Font sizes multiply both, while spacings and paddings
            // use scale alone.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5f)
            val widthScale = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left half: Radar gauge heatmap
                Box(
                    modifier = Modifier
                        .weight(1.15f)
                        .fillMaxHeight()
                        .padding(vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val cx = size.width / 2f
                        val cy = size.height / 2f
                        // Uses 88% of half the smaller side, so 2.5 G reaches maxRadius and the 1
                        // G and 2 G rings sit at 0.4 and 0.8 of it.
                        val maxRadius = min(cx, cy) * 0.88f
                        
                        // Calculate max scale at 2.5G
                        val r1G = maxRadius * 0.4f  // 1.0G
                        val r2G = maxRadius * 0.8f  // 2.0G
                        
                        // Draw rings
                        drawCircle(
                            color = Color(0x18FFFFFF),
                            radius = r1G,
                            center = Offset(cx, cy),
                            style = Stroke(width = 1.dp.toPx())
                        )
                        drawCircle(
                            color = Color(0x18FFFFFF),
                            radius = r2G,
                            center = Offset(cx, cy),
                            style = Stroke(width = 1.dp.toPx())
                        )
                        drawCircle(
                            color = Color(0x28FFFFFF), // Outer limit ring
                            radius = maxRadius,
                            center = Offset(cx, cy),
                            style = Stroke(width = 1.5f.dp.toPx())
                        )
                        
                        // Crosshairs
                        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f)
                        // The horizontal axis carries lateral G and the vertical axis carries
                        // longitudinal G.
                        drawLine(
                            color = Color(0x66FFFFFF),
                            start = Offset(cx - maxRadius, cy),
                            end = Offset(cx + maxRadius, cy),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = dashEffect
                        )
                        drawLine(
                            color = Color(0x66FFFFFF),
                            start = Offset(cx, cy - maxRadius),
                            end = Offset(cx, cy + maxRadius),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = dashEffect
                        )
                        
                        // Render the frequency bins (heatmap)
                        val binWidth = (2f * maxRadius) / gridSize
                        // The floor of 1, and the default of 1 for an empty map, keep the density
                        // division below from ever dividing by zero. binWidth spreads the 25 bins
                        // across the full diameter.
                        val maxHitCount = heatmapGrid.values.maxOrNull()?.coerceAtLeast(1) ?: 1
                        
                        heatmapGrid.forEach { (key, count) ->
                            val binX = key % gridSize
                            // Reverses the key encoding; key 470 gives binX 20 and binY 18.
                            val binY = key / gridSize
                            
                            // Convert bins back to local G values
                            val normX = (binX + 0.5f) / gridSize
                            // Adding 0.5 places each blob at its bin centre, so bin 20 gives normX
                            // 0.82 and gX 1.6, which plots 0.64·maxRadius right of centre.
                            val normY = (binY + 0.5f) / gridSize
                            val gX = normX * 5f - 2.5f
                            val gY = normY * 5f - 2.5f
                            
                            // To screen pos
                            val plotX = cx + (gX / 2.5f) * maxRadius
                            // Screen y grows downward, so subtracting places positive (braking) G
                            // above the centre.
                            val plotY = cy - (gY / 2.5f) * maxRadius
                            
                            // Heat interpolate intensity
                            val densityRatio = (count.toFloat() / maxHitCount.toFloat()).coerceIn(0f, 1f)
                            
                            // Gradient intensity color
                            val heatColor = when {
                                // The ratio is taken against the busiest bin of the current lap,
                                // so colours show relative, not absolute, frequency.
                                densityRatio > 0.65f -> Color(0xFFEF4444) // High heat
                                densityRatio > 0.35f -> Color(0xFFF59E0B) // Medium
                                densityRatio > 0.15f -> Color(0xFF22C55E) // Low-medium
                                else -> Color(0xFF38BDF8)                 // Initial sporadic trail
                            }
                            
                            // Blend alpha & size
                            val alpha = (0.25f + densityRatio * 0.55f).coerceIn(0.2f, 0.85f)
                            // Alpha runs from 0.25 to 0.8 and the radius from 0.72 to 1.17 bin
                            // widths, with a 2 dp floor applied when drawing.
                            val blobRadius = (binWidth * 0.9f) * (0.8f + densityRatio * 0.5f)
                            
                            drawCircle(
                                color = heatColor.copy(alpha = alpha),
                                radius = blobRadius.coerceAtLeast(2.dp.toPx()),
                                center = Offset(plotX, plotY)
                            )
                        }
                        
                        // Draw center origin marker
                        drawCircle(
                            color = Color.White.copy(alpha = 0.7f),
                            radius = 2.dp.toPx(),
                            center = Offset(cx, cy)
                        )
                        
                        // Render trail
                        if (trailPoints.size > 1) {
                            // Segment i gets alpha (i+1)/size·0.5, so the newest segment is
                            // brightest; with 15 points that runs from about 0.033 to 0.467. The
                            // whole trail uses the current gColor.
                            for (i in 0 until trailPoints.size - 1) {
                                val p1 = trailPoints[i]
                                val p2 = trailPoints[i + 1]
                                val alpha = (i + 1).toFloat() / trailPoints.size * 0.5f
                                val x1 = cx + (p1.x / 2.5f) * maxRadius
                                val y1 = cy - (p1.y / 2.5f) * maxRadius
                                val x2 = cx + (p2.x / 2.5f) * maxRadius
                                val y2 = cy - (p2.y / 2.5f) * maxRadius
                                
                                drawLine(
                                    color = gColor.copy(alpha = alpha),
                                    start = Offset(x1, y1),
                                    end = Offset(x2, y2),
                                    strokeWidth = 2.dp.toPx()
                                )
                            }
                        }
                        
                        // Live dot
                        val dotX = cx + (animatedLatG / 2.5f) * maxRadius
                        // The dot uses the animated values, so it glides toward the latest sample
                        // while the trail jumps straight to it.
                        val dotY = cy - (animatedLongG / 2.5f) * maxRadius
                        
                        // The halo, body and white core are drawn in that order so each one sits
                        // on top of the previous one.
                        drawCircle(
                            color = gColor.copy(alpha = 0.3f),
                            radius = 10.dp.toPx(),
                            center = Offset(dotX, dotY)
                        )
                        drawCircle(
                            color = gColor,
                            radius = 4.5f.dp.toPx(),
                            center = Offset(dotX, dotY)
                        )
                        drawCircle(
                            color = Color.White,
                            radius = 2.dp.toPx(),
                            center = Offset(dotX, dotY)
                        )
                    }
                }
                
                // The gap between gauge and panel grows with height scale only.
                Spacer(Modifier.width((4 * scale).dp))
                
                // Right half: Metrics panel
                Column(
                    modifier = Modifier
                        .weight(0.95f)
                        .fillMaxHeight()
                        .padding(vertical = (4 * scale).dp),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Block 1: Total Resultant G
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "TOTAL G",
                            color = Color.Gray,
                            fontSize = (11 * scale * widthScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height((2 * scale).dp))
                        Row(
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // Multiplying by 100 and calling toInt truncates toward zero to two
                            // decimals, so 1.5296 shows as 1.52 rather than rounding up.
                            Text(
                                text = formatG((totalG * 100).toInt() / 100f),
                                color = gColor,
                                fontSize = (32 * scale * widthScale).sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                text = "G",
                                color = gColor,
                                fontSize = (15 * scale * widthScale).sp,
                                modifier = Modifier.padding(start = 2.dp, bottom = (3 * scale).dp),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    
                    // Block 2: Raw Centripetal Physics Display
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF0F172A))
                                .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                                .padding(horizontal = (10 * scale).dp, vertical = (4 * scale).dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The same truncation is applied to one decimal, so 15 m/s² renders as
                            // 15.0 through Float.toString.
                            Text(
                                text = "${(centripetalAccelMps2 * 10).toInt() / 10f} m/s²",
                                color = Color(0xFF38BDF8),
                                fontSize = (15 * scale * widthScale).sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        
                        // Display current lap heat identifier
                        if (currentLap > 0) {
                            Spacer(Modifier.height((3 * scale).dp))
                            // The label appears only for laps above 0, though hits still
                            // accumulate on lap 0.
                            Text(
                                text = "LAP $currentLap HEATMAP",
                                color = Color(0xFFF59E0B),
                                fontSize = (8.5f * scale * widthScale).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a two-decimal string without locale formatting, for example 1.5 becomes "1.50" and 0.05
 * becomes "0.05".
 */
private fun formatG(value: Float): String {
    val i = value.toInt()
    // Reads the fraction from the float's decimal string through BigDecimal, so 1.52f yields
    // exactly 52 instead of a binary rounding value. Calling toInt after movePointRight(2) drops
    // any further digits.
    val f = BigDecimal(value.toString()).subtract(BigDecimal(i)).movePointRight(2).toInt()
    return "$i.${f.toString().padStart(2, '0')}"
}
