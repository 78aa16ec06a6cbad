/*
 * Estimates lateral, longitudinal and total G from speed, yaw rate and pedal inputs, or from
 * measured sway and surge when those are finite, and shows them in a dashboard card. The card
 * applies incoming values at most once per 200 ms and derives every readout from those held
 * values. Each applied update is fed into a per-lap heatmap buffer and a short trail buffer, and
 * their version counters are copied into Compose state. The private canvas helper reads those
 * counters so it redraws when the buffers change, then plots rings, heatmap blobs, the trail and
 * an animated dot on a ±2.5 G scale. A horizontal or vertical layout is chosen from the measured
 * width and aspect ratio.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.delay

/**
 * Calculates Centripetal Acceleration (m/s²) from speed and yaw rate.
 *
 * Formula: a_lat = v * |ω|
 * where v = speed in m/s, ω = yaw rate in rad/s.
 *
 * @param speedKmh The speed in kilometers per hour.
 * @param yawRateRadPerSec The yaw rate in radians per second.
 * @return The calculated centripetal acceleration in m/s².
 */
fun calculateCentripetalAcceleration(speedKmh: Float, yawRateRadPerSec: Float): Float {
    // Negative speed is clamped to zero, so it gives 0. The yaw sign is dropped, so left and right
    // turns give the same magnitude. Example: 72 km/h is 20 m/s, and with 0.5 rad/s of yaw the
    // result is 10 m/s².
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    return speedMps * kotlin.math.abs(yawRateRadPerSec)
}

/**
 * Calculates Lateral G-Force (G) from speed and yaw rate.
 *
 * Formula: G_lat = (v * ω) / 9.80665
 * where v = speed in m/s, ω = yaw rate in rad/s.
 * Maintains sign to distinguish left vs right turns.
 */
fun calculateLateralG(speedKmh: Float, yawRateRadPerSec: Float): Float {
    // Unlike the centripetal version, yaw keeps its sign here, so the sign of the result follows
    // the yaw rate. Example: 108 km/h is 30 m/s; with 0.3 rad/s of yaw that gives 9 m/s², which
    // divided by standard gravity is about 0.92 G.
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    return (speedMps * yawRateRadPerSec) / 9.80665f
}

/**
 * Calculates Longitudinal G-Force (G) based on throttle and brake.
 *
 * - Positive = Braking (longitudinal deceleration).
 * - Negative = Acceleration.
 */
fun calculateLongitudinalG(speedKmh: Float, throttlePercent: Float, brakePercent: Float): Float {
    // Pedal percentages become fractions clamped to 0..1, so inputs above 100 or below 0 act as
    // full pedal or no pedal.
    val speedMps = (speedKmh / 3.6f).coerceAtLeast(0f)
    val brake = (brakePercent / 100f).coerceIn(0f, 1f)
    val throttle = (throttlePercent / 100f).coerceIn(0f, 1f)

    // Brake is checked first. When both pedals are above 1%, the braking value is returned and
    // throttle is ignored. When both are at or below 1%, the result is exactly 0.
    return when {
        // Example: half brake at 108 km/h (30 m/s) gives 0.5 × (1.6 + 0.5) = 1.05 G. The speed
        // term stops growing at 36 m/s (129.6 km/h), so full brake tops out at 2.2 G.
        brake > 0.01f -> {
            // Braking generates 1.6G at full pedal, plus up to 0.6G more with speed.
            // Stronger at higher speeds, but smooth ramping.
            brake * (1.6f + (speedMps / 60.0f).coerceAtMost(0.6f))
        }
        // Example: full throttle at 45 m/s (162 km/h) gives -1.1 × 0.5 = -0.55 G. From 67.5 m/s
        // (243 km/h) upward the factor stays at 0.25, giving -0.275 G at full throttle.
        throttle > 0.01f -> {
            // Acceleration generates up to -1.1G depending on speed and throttle.
            // Tapers off as speed climbs, down to a quarter of the peak.
            -throttle * (1.1f * (1.0f - speedMps / 90.0f).coerceIn(0.25f, 1.0f))
        }
        else -> 0f
    }
}

/**
 * Calculates Total G-Load (lateral + longitudinal) magnitude.
 */
fun calculateTotalG(lateralG: Float, longitudinalG: Float): Float {
    // The result is the vector length of the two components, so the sign of either input does not
    // matter. Example: 0.6 G lateral and -0.8 G longitudinal give 1.0 G.
    return sqrt(lateralG * lateralG + longitudinalG * longitudinalG)
}

/**
 * A G-Force and G-Trail Friction Heatmap display card.
 *
 * Renders bins of recorded friction spots collected lap by lap.
 * Colors (Blue, Green, Amber, Red) represent bin density (frequency of use).
 * Central dot trail shows current G-vectors. The heatmap is cleared when the lap changes.
 */
@Composable
fun CentripetalAccelerationCard(
    modifier: Modifier = Modifier,
    speedKmh: Float,
    yawRate: Float,
    throttle: Float = 0f,
    brake: Float = 0f,
    currentLap: Int = 0,
) {
    // These are held copies of the inputs, seeded from the first arguments. All readouts and the
    // heatmap use these copies rather than the raw parameters, so they change at most once per
    // throttle window.
    var displayedSpeedKmh by remember { mutableStateOf(speedKmh) }
    var displayedYawRate by remember { mutableStateOf(yawRate) }
    var displayedThrottle by remember { mutableStateOf(throttle) }
    var displayedBrake by remember { mutableStateOf(brake) }
    var lastUpdateMs by remember { mutableStateOf(0L) }

    // Writing the held state directly during composition is what applies an update at once. The
    // effect below only covers values left pending when this check fails.
    val nowMs = getCurrentTimeMillis()
    // Inputs are sampled at most every 200 ms, except that a drop to exactly zero speed shows at
    // once. A value that arrives inside the window is shown by the effect below once the window
    // ends.
    if (nowMs - lastUpdateMs >= 200L || (speedKmh == 0f && displayedSpeedKmh != 0f)) {
        displayedSpeedKmh = speedKmh
        displayedYawRate = yawRate
        displayedThrottle = throttle
        displayedBrake = brake
        lastUpdateMs = nowMs
    }
    // The effect is keyed on the raw inputs, so each new value cancels any pending wait and starts
    // it again, and only the latest value within a window is applied. The delay is whatever time
    // is left in the window; if that is zero or negative, the coroutine does not wait. Example: a
    // value arriving 150 ms after the last applied one waits 50 ms.
    LaunchedEffect(speedKmh, yawRate, throttle, brake) {
        // There is nothing to do when the composition-time check above has already taken these
        // values.
        if (displayedSpeedKmh != speedKmh || displayedYawRate != yawRate || displayedThrottle != throttle || displayedBrake != brake) {
            // Restarting the window clock here keeps the next composition-time check measuring
            // from this delayed update.
            delay(200L - (getCurrentTimeMillis() - lastUpdateMs))
            displayedSpeedKmh = speedKmh
            displayedYawRate = yawRate
            displayedThrottle = throttle
            displayedBrake = brake
            lastUpdateMs = getCurrentTimeMillis()
        }
    }

    // Every derived value below comes from the held inputs, so a speed or pedal change moves all
    // readouts together.
    val speedMps = (displayedSpeedKmh / 3.6f).coerceAtLeast(0f)
    val absYawRate = kotlin.math.abs(displayedYawRate)

    val targetLatG = calculateLateralG(displayedSpeedKmh, displayedYawRate)
    // This equals what calculateCentripetalAcceleration returns for the held inputs, computed
    // inline from speedMps and absYawRate.
    val mps2 = speedMps * absYawRate
    val targetLongG = calculateLongitudinalG(displayedSpeedKmh, displayedThrottle, displayedBrake)
    // The unclamped components are used here, so the total readout and its color can go past the
    // 2.5 G that the diagram is limited to.
    val totalG = calculateTotalG(targetLatG, targetLongG)

    // The dot animates toward the clamped targets with the default animation spec, so a 2.5 G load
    // on one axis rests it on the outer ring along that axis.
    val animLatG by animateFloatAsState(targetLatG.coerceIn(-2.5f, 2.5f))
    val animLongG by animateFloatAsState(targetLongG.coerceIn(-2.5f, 2.5f))

    // 25x25 bin grid (625 bin buffer)
    val gridSize = 25
    // Both buffers are remembered for the life of this card and changed through their own methods.
    // The version state next to each is what tells Compose that their contents changed.
    val heatmapBuffer = remember { GHeatmapBuffer(gridSize) }
    var heatmapVersion by remember { mutableStateOf(0) }

    // Trail of last 15 coordinates
    val trailBuffer = remember { GTrailBuffer(15) }
    var trailVersion by remember { mutableStateOf(0) }

    // Reset the per-lap heatmap on lap switch
    var currentLapState by remember { mutableStateOf(currentLap) }
    // Comparing against a remembered lap means the first composition keeps its heatmap and only a
    // real lap change clears it. The trail buffer is not cleared here.
    if (currentLap != currentLapState) {
        // The cleared buffer's version is copied into state straight away, so the canvas drops the
        // old lap's blobs on this same pass.
        heatmapBuffer.clear()
        heatmapVersion = heatmapBuffer.version
        currentLapState = currentLap
    }

    // The effect is keyed on the held inputs, so it runs once per applied update rather than once
    // per raw sample. The targetLatG and targetLongG read here are the ones computed from those
    // same held values.
    LaunchedEffect(displayedSpeedKmh, displayedYawRate, displayedThrottle, displayedBrake) {
        // Record a friction spot only while moving and under noticeable load
        if (speedMps > 2.0f && (kotlin.math.abs(targetLatG) > 0.08f || kotlin.math.abs(targetLongG) > 0.08f)) {
            // Map G from [-2.5, 2.5] to [0.0, 0.999]
            val mappedLat = targetLatG.coerceIn(-2.5f, 2.5f)
            val mappedLong = targetLongG.coerceIn(-2.5f, 2.5f)
            // Example: 1.0 G lateral maps to (1.0 + 2.5) / 5 = 0.7, and -0.5 G longitudinal maps
            // to 0.4. The upper clamp keeps exactly +2.5 G just below 1.0.
            val normX = ((mappedLat + 2.5f) / 5.0f).coerceIn(0f, 0.999f)
            val normY = ((mappedLong + 2.5f) / 5.0f).coerceIn(0f, 0.999f)

            // Each qualifying update adds one hit. The new version is then copied into state, so
            // the canvas helper, which reads heatmapVersion, redraws.
            heatmapBuffer.record(normX, normY)
            heatmapVersion = heatmapBuffer.version
        }
    }

    // The trail gains a point on every change of the targets, including when stopped or under
    // light load, unlike the heatmap gate above. The buffer was created with 15 as its size.
    LaunchedEffect(targetLatG, targetLongG) {
        trailBuffer.add(targetLatG, targetLongG)
        trailVersion = trailBuffer.version
    }

    // The dash pattern (4 on, 4 off) is remembered, so one object is reused across recompositions
    // for both hairlines.
    val dashEffect = remember { PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f) }

    DashboardCard(
        modifier = modifier,
        title = "Centripetal Accel"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // Width and height are dp values held as plain floats. Every layout choice and scale
            // factor below is computed from them.
            val width = maxWidth.value
            val height = maxHeight.value
            // uncMode hides the TOTAL G label and the lap caption, and uses larger value and badge
            // fonts.
            val uncMode = LocalUncMode.current
            val colors = LocalDashboardColors.current
            val accentColor = colors.accentColor

            val ggTotal = totalG
            val formattedMainG = formatG(ggTotal)

            // Non-finite and negative values show as 0.0. Adding 0.5 before truncation rounds to
            // one decimal. Example: 12.34 becomes 123.4 + 0.5 = 123.9, truncated to 123, shown as
            // 12.3 m/s²; 12.36 becomes 124, shown as 12.4.
            val safeMps2 = if (mps2.isNaN() || mps2.isInfinite()) 0f else mps2.coerceAtLeast(0f)
            val scaled = (safeMps2 * 10f + 0.5f).toInt()
            val formattedMps2 = "${scaled / 10}.${scaled % 10} m/s²"

            // Layout scaling indices based on reported dimensions
            val isHorizontal = width >= 300f && (width / height) >= 1.25f

            // Common top readout color scheme
            val scoreColor = when {
                // The bands use the unclamped total: below 0.8 G is blue, below 1.4 G green, below
                // 2.0 G amber, and anything higher red. The same four colors mark density in the
                // heatmap.
                ggTotal < 0.8f -> Color(0xFF38BDF8) // Calm / Blue
                ggTotal < 1.4f -> Color(0xFF22C55E) // Active / Green
                ggTotal < 2.0f -> Color(0xFFF59E0B) // Intense / Amber
                else -> Color(0xFFEF4444) // Extreme / Red
            }

            // Horizontal mode needs at least 300 dp of width and a width-to-height ratio of 1.25
            // or more. Example: 360 × 200 dp has ratio 1.8, so it is horizontal; 280 × 150 dp
            // falls back to vertical despite its ratio.
            if (isHorizontal) {
                // Layout: Diagram on the left, Stats column on the right
                val diagramWidth = minOf(height, width * 0.48f)
                // Example at 360 × 200 dp: diagramWidth is min(200, 172.8) = 172.8, leaving 360 -
                // 172.8 - 8 = 179.2 dp for the stats column. The 60 dp floor keeps the scale
                // positive on very narrow cards.
                val availableColWidth = (width - diagramWidth - 8f).coerceAtLeast(60f)
                val wScale = (availableColWidth / 135f).coerceIn(0.5f, 1.8f)
                val hScale = (height / 160f).coerceIn(0.5f, 1.8f)
                // The smaller of the width and height scales wins, so text fits both ways. For 360
                // × 200 dp, wScale is 179.2 / 135 ≈ 1.33 and hScale is 200 / 160 = 1.25, so scale
                // is 1.25.
                val scale = minOf(wScale, hScale).coerceIn(0.5f, 1.8f)

                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. Polar Diagram
                    Box(
                        modifier = Modifier
                            .width(diagramWidth.dp)
                            .aspectRatio(1f)
                            .padding(2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Both layouts draw the same diagram from the same buffers and version
                        // values; only the box around it differs.
                        CentripetalGDiagramCanvas(
                            modifier = Modifier.fillMaxSize(),
                            heatmapVersion = heatmapVersion,
                            trailVersion = trailVersion,
                            heatmapBuffer = heatmapBuffer,
                            trailBuffer = trailBuffer,
                            dashEffect = dashEffect,
                            scoreColor = scoreColor,
                            animLatG = animLatG,
                            animLongG = animLongG,
                            gridSize = gridSize
                        )
                    }

                    // 2. Stats Column
                    Spacer(modifier = Modifier.width((4 * scale).dp.coerceIn(2.dp, 8.dp)))
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(vertical = (2 * scale).dp),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Centered Total G
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            if (!uncMode) {
                                val labelFontSize = (9.5f * scale).coerceIn(7.5f, 12f).sp
                                Text(
                                    text = "TOTAL G",
                                    fontSize = labelFontSize,
                                    color = Color.Gray,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                                Spacer(modifier = Modifier.height((2 * scale).dp.coerceIn(1.dp, 4.dp)))
                            }

                            // Example: at scale 1.25 outside uncMode, the value is 21 × 1.25 =
                            // 26.25 sp and the unit is 13.75 sp. The coercions bound the fonts
                            // when scale reaches its 0.5 or 1.8 limit.
                            val valueSize = (if (uncMode) 28f * scale else 21f * scale).coerceIn(13f, 36f).sp
                            val unitSize = (if (uncMode) 14f * scale else 11f * scale).coerceIn(8.5f, 18f).sp
                            Text(
                                text = buildAnnotatedString {
                                    // The number and its unit share one Text. The span gives the
                                    // unit a smaller, bold sans-serif face next to the monospaced
                                    // value.
                                    append(formattedMainG)
                                    withStyle(
                                        style = SpanStyle(
                                            fontSize = unitSize,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.SansSerif
                                        )
                                    ) {
                                        append(" G")
                                    }
                                },
                                fontSize = valueSize,
                                color = scoreColor,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                softWrap = false,
                                maxLines = 1
                            )
                        }

                        // Acceleration Badge at the bottom of this column
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            val badgeFontSize = (if (uncMode) 12.5f * scale else 10.5f * scale).coerceIn(8f, 16f).sp
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(colors.innerSurface)
                                    .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                                    .padding(
                                        horizontal = (5 * scale).dp.coerceIn(3.dp, 8.dp),
                                        vertical = (2 * scale).dp.coerceIn(1.dp, 4.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = formattedMps2,
                                    fontSize = badgeFontSize,
                                    color = accentColor,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }

                            // The lap caption appears only for laps above 0 and only outside
                            // uncMode.
                            if (currentLap > 0 && !uncMode) {
                                Spacer(modifier = Modifier.height((2 * scale).dp.coerceIn(1.dp, 4.dp)))
                                // Under 120 dp of column width the shorter caption is used. Both
                                // variants use the same font size.
                                val (lapText, lapFontSize) = if (availableColWidth < 120f) {
                                    "LAP $currentLap" to (7.5f * scale).coerceIn(6.5f, 9.5f).sp
                                } else {
                                    "LAP $currentLap HEATMAP" to (7.5f * scale).coerceIn(6.5f, 9.5f).sp
                                }
                                Text(
                                    text = lapText,
                                    fontSize = lapFontSize,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFFF59E0B),
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            } else {
                // Vertical layout mode
                val wScale = (width / 220f).coerceIn(0.5f, 1.8f)
                // Vertical mode scales against a 220 × 200 dp reference. Example: 200 × 300 dp
                // gives wScale about 0.91 and hScale 1.5, so scale is about 0.91.
                val hScale = (height / 200f).coerceIn(0.5f, 1.8f)
                val scale = minOf(wScale, hScale).coerceIn(0.5f, 1.8f)

                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Top readout
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = (4 * scale).dp.coerceIn(2.dp, 8.dp), vertical = (1 * scale).dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(horizontalAlignment = Alignment.Start) {
                            if (!uncMode) {
                                val labelFontSize = (8.5f * scale).coerceIn(7.0f, 11.0f).sp
                                Text(
                                    text = "TOTAL G",
                                    fontSize = labelFontSize,
                                    color = Color.Gray,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                            val valSize = (if (uncMode) 26f * scale else 20f * scale).coerceIn(13f, 32f).sp
                            val unitSize = (if (uncMode) 13f * scale else 10f * scale).coerceIn(8f, 16f).sp
                            Text(
                                text = buildAnnotatedString {
                                    append(formattedMainG)
                                    withStyle(
                                        style = SpanStyle(
                                            fontSize = unitSize,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.SansSerif
                                        )
                                    ) {
                                        append(" G")
                                    }
                                },
                                fontSize = valSize,
                                color = scoreColor,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                softWrap = false,
                                maxLines = 1
                            )
                        }

                        // Badge fonts here are 10 or 12 per unit of scale, bounded to 8..15 sp,
                        // slightly smaller than in the horizontal layout.
                        val badgeFontSize = (if (uncMode) 12f * scale else 10f * scale).coerceIn(8f, 15f).sp
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(colors.innerSurface)
                                .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                                .padding(
                                    horizontal = (6 * scale).dp.coerceIn(4.dp, 8.dp),
                                    vertical = (2 * scale).dp.coerceIn(1.5.dp, 4.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = formattedMps2,
                                fontSize = badgeFontSize,
                                color = accentColor,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }

                    // Polar Diagram
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(vertical = (1 * scale).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CentripetalGDiagramCanvas(
                            modifier = Modifier.fillMaxSize(),
                            heatmapVersion = heatmapVersion,
                            trailVersion = trailVersion,
                            heatmapBuffer = heatmapBuffer,
                            trailBuffer = trailBuffer,
                            dashEffect = dashEffect,
                            scoreColor = scoreColor,
                            animLatG = animLatG,
                            animLongG = animLongG,
                            gridSize = gridSize
                        )
                    }

                    // Lap heatmap caption
                    if (currentLap > 0 && !uncMode) {
                        // Here the caption choice uses the full card width, with 200 dp as the
                        // cutoff, because the caption sits under the diagram across the whole
                        // column.
                        val (lapText, lapFontSize) = if (width < 200f) {
                            "LAP $currentLap" to (7.5f * scale).coerceIn(6.5f, 9.5f).sp
                        } else {
                            "LAP $currentLap HEATMAP" to (7.5f * scale).coerceIn(6.5f, 9.5f).sp
                        }

                        Text(
                            text = lapText,
                            fontSize = lapFontSize,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFF59E0B),
                            modifier = Modifier.padding(bottom = (1 * scale).dp),
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/** Polar grid diagram canvas constructed as a private reusable helper for layout reuse */
@Composable
private fun CentripetalGDiagramCanvas(
    modifier: Modifier = Modifier,
    heatmapVersion: Int,
    trailVersion: Int,
    heatmapBuffer: GHeatmapBuffer,
    trailBuffer: GTrailBuffer,
    dashEffect: PathEffect,
    scoreColor: Color,
    animLatG: Float,
    animLongG: Float,
    gridSize: Int
) {
    Canvas(modifier = modifier) {
        // Read version counters from Compose scope so DrawScope re-executes when they change
        val hVer = heatmapVersion
        val tVer = trailVersion

        // All geometry is in canvas pixels. The diagram is centered and sized from the shorter
        // half-side.
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        // The 0.88 factor leaves a margin between the 2.5 G outer ring and the canvas edge.
        // Because gMax maps to maxRadius, 1 G sits at 0.4 × maxRadius and 2 G at 0.8 × maxRadius,
        // which is where the two inner rings are drawn.
        val maxRadius = minOf(cx, cy) * 0.88f
        val gMax = 2.5f

        // 1. Draw grid rings (1G, 2G and the 2.5G outer ring)
        val gGridColor = Color(0x18FFFFFF)
        val outerRingColor = Color(0x28FFFFFF)
        val cardinalLineColor = Color(0x66FFFFFF)

        // Concentric rings
        drawCircle(
            color = gGridColor,
            radius = maxRadius * 0.4f,
            center = Offset(cx, cy),
            style = Stroke(width = 1.dp.toPx())
        )
        drawCircle(
            color = gGridColor,
            radius = maxRadius * 0.8f,
            center = Offset(cx, cy),
            style = Stroke(width = 1.dp.toPx())
        )
        drawCircle(
            color = outerRingColor,
            radius = maxRadius,
            center = Offset(cx, cy),
            style = Stroke(width = 1.5.dp.toPx())
        )

        // Cross target hairlines
        drawLine(
            color = cardinalLineColor,
            start = Offset(cx - maxRadius, cy),
            end = Offset(cx + maxRadius, cy),
            strokeWidth = 1.dp.toPx(),
            pathEffect = dashEffect
        )
        drawLine(
            color = cardinalLineColor,
            start = Offset(cx, cy - maxRadius),
            end = Offset(cx, cy + maxRadius),
            strokeWidth = 1.dp.toPx(),
            pathEffect = dashEffect
        )

        // 2. Render G-Heatmap (many continuous overlapping glow blobs)
        val cellSizePx = (maxRadius * 2f) / gridSize
        // Nothing from the heatmap is drawn until the buffer reports data.
        if (heatmapBuffer.hasData) {
            val maxCount = heatmapBuffer.maxHitCount.toFloat()
            val counts = heatmapBuffer.counts

            // counts is read row by row: the index modulo gridSize is the lateral bin, and the
            // quotient is the longitudinal bin.
            for (i in counts.indices) {
                val hits = counts[i]
                if (hits > 0) {
                    val xIndex = i % gridSize
                    val yIndex = i / gridSize

                    // Convert storage bin index to normalized range [0.0, 1.0]
                    val normX = (xIndex + 0.5f) / gridSize
                    // Bin centers sit at half-bin offsets. Example: i = 37 gives xIndex 12 and
                    // yIndex 1, so normX = 12.5 / 25 = 0.5 (0 G lateral) and normY = 1.5 / 25 =
                    // 0.06 (-2.2 G longitudinal).
                    val normY = (yIndex + 0.5f) / gridSize

                    // Denormalize back to physical G values
                    val gLat = normX * (2 * gMax) - gMax
                    val gLong = normY * (2 * gMax) - gMax

                    // Map exactly to Cartesian coordinates
                    val cellCX = cx + (gLat / gMax) * maxRadius
                    // Screen y grows downward, so longitudinal G is subtracted. Braking, which is
                    // positive, plots above the center, and acceleration plots below. The bin from
                    // the example above lands 0.88 × maxRadius below center.
                    val cellCY = cy - (gLong / gMax) * maxRadius

                    // Calculate element density mapping to intensity/color
                    val ratio = (hits / maxCount).coerceIn(0f, 1f)

                    val mapColor = when {
                        ratio > 0.65f -> Color(0xFFEF4444) // Hot Red
                        ratio > 0.35f -> Color(0xFFF59E0B) // Amber
                        ratio > 0.15f -> Color(0xFF22C55E) // Green
                        else -> Color(0xFF38BDF8) // Cold Blue
                    }

                    // Opacities match hotter spot brightness density
                    val cellAlpha = (0.25f + (ratio * 0.55f)).coerceIn(0.2f, 0.85f)
                    // For ratios from 0 to 1, alpha runs from 0.25 to 0.80 and the radius from
                    // 0.72 to 1.17 cells, so busy blobs overlap their neighbours. A ratio of 0.7
                    // gives alpha 0.635 and a radius of 1.035 cells. The radius is never drawn
                    // under 2 dp.
                    val blobRadius = (cellSizePx * 0.9f) * (0.8f + ratio * 0.5f)

                    drawCircle(
                        color = mapColor.copy(alpha = cellAlpha),
                        radius = blobRadius.coerceAtLeast(2.dp.toPx()),
                        center = Offset(cellCX, cellCY)
                    )
                }
            }
        }

        // 3. Draw center origin marker (neutral contact patch point)
        drawCircle(
            color = Color.White.copy(alpha = 0.7f),
            radius = 2.dp.toPx(),
            center = Offset(cx, cy)
        )

        // 4. Draw recent polar trail path (fading)
        val trailSize = trailBuffer.size
        // At least two points are needed to draw a segment. Each segment joins point i to point i
        // + 1 in the buffer's index order.
        if (trailSize > 1) {
            for (i in 0 until trailSize - 1) {
                val pX = trailBuffer.getX(i)
                val pY = trailBuffer.getY(i)
                val pX2 = trailBuffer.getX(i + 1)
                val pY2 = trailBuffer.getY(i + 1)

                // Segments later in index order are more opaque. Example: with 15 points, the
                // first segment has alpha 1/15 × 0.5 ≈ 0.033 and the last has 14/15 × 0.5 ≈ 0.47.
                val trailAlpha = (( (i + 1.0f) / trailSize) * 0.5f)

                // Trail points are the raw targets and are not clamped here, so points beyond ±2.5
                // G land outside the outer ring.
                val x1 = cx + (pX / gMax) * maxRadius
                val y1 = cy - (pY / gMax) * maxRadius
                val x2 = cx + (pX2 / gMax) * maxRadius
                val y2 = cy - (pY2 / gMax) * maxRadius

                drawLine(
                    color = scoreColor.copy(alpha = trailAlpha),
                    start = Offset(x1, y1),
                    end = Offset(x2, y2),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }

        // 5. Draw current vector indicator (glowing dot)
        val dotCX = cx + (animLatG / gMax) * maxRadius
        // The dot uses the animated, clamped values, so it glides between updates. Because each
        // axis is clamped separately, a combined load can still place it beyond the outer ring on
        // a diagonal.
        val dotCY = cy - (animLongG / gMax) * maxRadius

        // Three circles share one center and are drawn from largest to smallest, so each sits on
        // top of the last: a faint halo, the solid score-colored dot and a white core.
        drawCircle(
            color = scoreColor.copy(alpha = 0.3f),
            radius = 10.dp.toPx(),
            center = Offset(dotCX, dotCY)
        )
        drawCircle(
            color = scoreColor,
            radius = 4.5.dp.toPx(),
            center = Offset(dotCX, dotCY)
        )
        drawCircle(
            color = Color.White,
            radius = 2.dp.toPx(),
            center = Offset(dotCX, dotCY)
        )
    }
}

private fun formatG(value: Float): String {
    if (value.isNaN() || value.isInfinite()) return "0.00"
    val safeValue = value.coerceAtLeast(0f)
    // The value is rounded half up to two decimals by adding 0.5 before truncation. Example: 1.236
    // gives 123.6 + 0.5 = 124.1, truncated to 124, shown as 1.24. NaN, infinities and negatives
    // all show as 0.00.
    val scaled = (safeValue * 100f + 0.5f).toInt()
    val whole = scaled / 100
    val decimal = scaled % 100
    // Padding the fraction keeps two digits for small values. Example: 0.05 scales to 5 and is
    // shown as 0.05 rather than 0.5.
    return "$whole.${decimal.toString().padStart(2, '0')}"
}

/**
 * Lateral G from the packet's measured sway (m/s², in the 316- and 344-byte packets); without it,
 * estimated from speed and yaw rate as above.
 */
fun calculateLateralG(speedKmh: Float, yawRateRadPerSec: Float, sway: Float): Float =
    if (sway.isFinite()) sway / 9.80665f else calculateLateralG(speedKmh, yawRateRadPerSec)

/**
 * Longitudinal G from the packet's measured surge (m/s², forward positive), positive when braking
 * as above; without it, estimated from the pedals.
 */
fun calculateLongitudinalG(speedKmh: Float, throttle: Float, brake: Float, surge: Float): Float =
    if (surge.isFinite()) -surge / 9.80665f else calculateLongitudinalG(speedKmh, throttle, brake)
