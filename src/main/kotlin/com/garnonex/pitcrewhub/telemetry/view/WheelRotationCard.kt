/*
 * Turns a steering estimate into an animated wheel graphic with a peak-of-turn gauge, shown inside
 * a dashboard card. WheelRotationCard works out one angle in degrees. It uses a direct wheel
 * rotation in radians when one is given, and otherwise derives the angle from yaw rate and speed.
 * The wheel drawing gets an animated copy of that angle. rememberTurnPeakSteeringAngle gets the
 * raw angle and keeps the largest reading of the current turn. SteeringWheelWithPeakGauge draws
 * the rotated wheel and, when that peak reaches 3°, an arc, tick and label on a fixed outer ring;
 * text below repeats both values.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Uses hysteresis: a turn starts beyond ±5° and ends only below 3° absolute, so readings between
 * 3° and 5° change nothing. Example: readings 10, 25, 18 give a peak of 25. A following -8
 * switches direction and sets the peak to -8. A later 2 clears the tracker, but the returned value
 * stays -8 until a new turn begins.
 */
@Composable
fun rememberTurnPeakSteeringAngle(currentAngleDeg: Float): Float {
    var activeTurnDir by remember { mutableStateOf(0) } // Turn direction: 1 or -1, 0 = Neutral
    // Signed peak of the turn in progress, cleared to 0 at neutral; displayedPeak is what callers
    // see and survives the reset.
    var currentTurnPeak by remember { mutableStateOf(0f) }
    var displayedPeak by remember { mutableStateOf(0f) }

    // Keyed on the angle, so the block reruns only when the reading changes. State written here
    // shows up on the next recomposition, so the returned value lags one frame behind the newest
    // reading.
    LaunchedEffect(currentAngleDeg) {
        val absAngle = abs(currentAngleDeg)
        // Dead band example: 4° gives dir 0, and since 4 is not below 3 the neutral branch is
        // skipped too, leaving the active turn and its peak untouched.
        val dir = if (currentAngleDeg > 5f) 1 else if (currentAngleDeg < -5f) -1 else 0

        if (dir != 0) {
            if (activeTurnDir != dir) {
                // Switched turn direction, reset peak tracker to this first reading
                activeTurnDir = dir
                currentTurnPeak = currentAngleDeg
                displayedPeak = currentAngleDeg
            } else {
                // Inside an active continuous turn, check if this is a new maximum for this turn
                if (absAngle >= abs(currentTurnPeak)) {
                    currentTurnPeak = currentAngleDeg
                    displayedPeak = currentAngleDeg
                }
            }
        } else if (absAngle < 3f) { // Returned to center / neutral
            activeTurnDir = 0
            currentTurnPeak = 0f
            // displayedPeak intentionally keeps its last maximum value
        }
    }
    // Sign is kept so the gauge can draw the arc on the correct side; a value of 0 means no turn
    // has passed the 5° threshold yet.
    return displayedPeak
}

/**
 * Draws in three layers in this order: the static ring and 12 o'clock mark, then the wheel rotated
 * by animatedAngleDeg, then the unrotated peak overlay on top. All sizes derive from the shorter
 * canvas side, so a non-square canvas still gives a round wheel centred in it.
 */
@Composable
fun SteeringWheelWithPeakGauge(
    animatedAngleDeg: Float,
    turnPeakAngleDeg: Float,
    scale: Float,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    // Rebuilt only when scale changes. The font scale is clamped to 0.75–1.4, so scale 2 gives
    // 13.3sp and scale 0.5 gives 7.125sp.
    val peakLabelStyle = remember(scale) {
        TextStyle(
            color = Color.White,
            fontSize = (9.5f * scale.coerceIn(0.75f, 1.4f)).sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace
        )
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f

        // Wheel parts scale with radius and the gauge ring sits slightly outside it. For a 200×160
        // canvas, radius is 59.2 and the ring is 70.4.
        val radius = (min(w, h) * 0.37f)
        val outerGaugeRadius = (min(w, h) * 0.44f)

        // 1. Draw the background gauge
        // Draw a track background circle
        drawCircle(
            color = Color(255, 255, 255, 38),
            radius = outerGaugeRadius,
            center = Offset(cx, cy),
            style = Stroke(width = 1.5.dp.toPx())
        )

        // Draw 12 o'clock marker (0° vertical reference)
        drawLine(
            color = Color(0x77FFFFFF),
            start = Offset(cx, cy - outerGaugeRadius - 3.dp.toPx()),
            end = Offset(cx, cy - outerGaugeRadius + 3.dp.toPx()),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round
        )

        // 2. Draw the rotating Steering Wheel
        withTransform({ rotate(degrees = animatedAngleDeg, pivot = Offset(cx, cy)) }) {
            // Draw the wheel body
            drawRoundRect(
                color = Color(0xFF1E293B),
                topLeft = Offset(cx - radius * 0.7f, cy - radius * 0.4f),
                size = Size(radius * 1.4f, radius * 0.8f),
                cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
            )

            // Left rim grip
            drawRoundRect(
                color = Color(0xFF0F172A),
                topLeft = Offset(cx - radius * 0.85f, cy - radius * 0.5f),
                size = Size(radius * 0.25f, radius * 1.0f),
                cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
            )

            // Right rim grip
            drawRoundRect(
                color = Color(0xFF0F172A),
                topLeft = Offset(cx + radius * 0.6f, cy - radius * 0.5f),
                size = Size(radius * 0.25f, radius * 1.0f),
                cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
            )

            // Draw the top center indicator stick
            drawLine(
                color = Color(0xFF38BDF8),
                start = Offset(cx, cy - radius * 0.42f),
                end = Offset(cx, cy - radius * 0.28f),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round
            )

            // Draw the small dash display
            drawRect(
                color = Color.Black,
                topLeft = Offset(cx - radius * 0.3f, cy - radius * 0.25f),
                size = Size(radius * 0.6f, radius * 0.35f)
            )
            // Stroke-only outline over the same rectangle just filled black, giving the dash
            // display a coloured border.
            drawRect(
                color = Color(0xFF38BDF8),
                topLeft = Offset(cx - radius * 0.3f, cy - radius * 0.25f),
                size = Size(radius * 0.6f, radius * 0.35f),
                style = Stroke(1.5.dp.toPx())
            )

            // Draw small multi-colored LED indicators on the sides of the wheel
            drawCircle(Color.Red, 3.dp.toPx(), Offset(cx - radius * 0.45f, cy - radius * 0.15f))
            // Four LEDs placed symmetrically at ±0.45 radius horizontally and ±0.15 vertically;
            // they rotate with the wheel because they are inside the transform.
            drawCircle(Color.Green, 3.dp.toPx(), Offset(cx + radius * 0.45f, cy - radius * 0.15f))
            drawCircle(Color.Yellow, 3.dp.toPx(), Offset(cx - radius * 0.45f, cy + radius * 0.15f))
            drawCircle(Color(0xFFE2E8F0), 3.dp.toPx(), Offset(cx + radius * 0.45f, cy + radius * 0.15f))

            // Draw the center hub badge
            drawCircle(
                color = Color(0xFF475569),
                radius = 7.dp.toPx(),
                center = Offset(cx, cy + radius * 0.2f)
            )
        }

        // 3. Draw the turn peak track (white arc highlighting the peak extent)
        if (abs(turnPeakAngleDeg) >= 3f) {
            // Clamping to ±180° keeps the arc to at most a half circle. A positive sweep runs
            // clockwise from the top, matching the clockwise rotation applied to the wheel.
            val clampedPeak = turnPeakAngleDeg.coerceIn(-180f, 180f)
            // Convert deg to arc range on canvas. 0 deg is top (-90 deg in canvas coords)
            drawArc(
                color = Color.White.copy(alpha = 0.28f),
                startAngle = -90f,
                sweepAngle = clampedPeak,
                useCenter = false,
                topLeft = Offset(cx - outerGaugeRadius, cy - outerGaugeRadius),
                size = Size(outerGaugeRadius * 2, outerGaugeRadius * 2),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
            )

            // Draw a highly visible white endpoint tic marker at the maximum detected turn
            val tickAngleRad = (-90.0 + clampedPeak) * (PI / 180.0)
            // Converts to radians after shifting by -90° so 0° points up. Example: peak 90 gives
            // angle 0, so cos 1 and sin 0 put the tick at 3 o'clock.
            val cosA = cos(tickAngleRad).toFloat()
            val sinA = sin(tickAngleRad).toFloat()

            // The tick straddles the ring by 5dp on each side; its outer end also anchors the dot
            // and the label.
            val tickInnerRadius = outerGaugeRadius - 5.dp.toPx()
            val tickOuterRadius = outerGaugeRadius + 5.dp.toPx()

            val tickStart = Offset(
                cx + cosA * tickInnerRadius,
                cy + sinA * tickInnerRadius
            )
            val tickEnd = Offset(
                cx + cosA * tickOuterRadius,
                cy + sinA * tickOuterRadius
            )

            drawLine(
                color = Color.White,
                start = tickStart,
                end = tickEnd,
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round
            )

            // Draw a tiny dot at the outer end of the tick
            drawCircle(
                color = Color.White,
                radius = 2.5.dp.toPx(),
                center = tickEnd
            )

            // Draw dynamic text label for the turn peak right next to the tick
            val peakDeg = abs(turnPeakAngleDeg).roundToInt()
            // Shows magnitude only; direction is conveyed by which side of the ring the arc and
            // tick sit on.
            val labelText = "$peakDeg°"
            val layoutCache = textMeasurer.measure(
                text = labelText,
                style = peakLabelStyle
            )
            val labelWidth = layoutCache.size.width.toFloat()
            val labelHeight = layoutCache.size.height.toFloat()

            // Position text slightly outside of the outer gauge radius
            val labelRadius = tickOuterRadius + 9.dp.toPx()
            // Calculate standard desired text top-left coordinates
            val rawLabelX = cx + cosA * labelRadius - labelWidth / 2f
            // The label is centred on a point 9dp beyond the tick's outer end along the same
            // angle, so it follows the tick around the ring.
            val rawLabelY = cy + sinA * labelRadius - labelHeight / 2f

            // Keep the label inside the canvas bounds
            val clampedLabelX = rawLabelX.coerceIn(
                1.dp.toPx(),
                (w - labelWidth - 1.dp.toPx()).coerceAtLeast(1.dp.toPx())
            )
            // Both axes are clamped to keep a 1dp margin from the canvas edge. The upper bound is
            // raised to at least 1dp so coerceIn never receives an inverted range, which would
            // throw, when the label is wider or taller than the canvas.
            val clampedLabelY = rawLabelY.coerceIn(
                1.dp.toPx(),
                (h - labelHeight - 1.dp.toPx()).coerceAtLeast(1.dp.toPx())
            )

            // Draw a dark semitransparent background pill for high contrast
            drawRoundRect(
                color = Color(0xCC0F172A),
                topLeft = Offset(
                    x = clampedLabelX - 3.dp.toPx(),
                    y = clampedLabelY - 1.dp.toPx()
                ),
                size = Size(labelWidth + 6.dp.toPx(), labelHeight + 2.dp.toPx()),
                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
            )

            // Drawn after the pill so the text sits above its dark background.
            drawText(
                textMeasurer = textMeasurer,
                text = labelText,
                topLeft = Offset(clampedLabelX, clampedLabelY),
                style = peakLabelStyle
            )
        }
    }
}

/**
 * Picks one steering angle per composition and passes it both to the animation and to the peak
 * tracker. The wheel therefore eases towards a value whose peak the gauge has already recorded.
 */
@Composable
fun WheelRotationCard(
    modifier: Modifier = Modifier.Companion,
    yawRate: Float,
    speedKmh: Float,
    wheelRotationRadians: Float = Float.NaN
) {
    // NaN, the default, and infinite values fail this check and fall back to estimation. Radians
    // are negated on conversion: 1 rad becomes -57.3°, clamped to ±540°, one and a half turns.
    val estimatedAngle: Float = if (!wheelRotationRadians.isNaN() && abs(wheelRotationRadians) <= Float.MAX_VALUE) {
        // Direct wheel rotation available: map radians to degrees
        (-(wheelRotationRadians * (180f / PI).toFloat())).coerceIn(-540f, 540f)
    } else {
        // Estimate from yaw rate and speed
        val speedMps = speedKmh / 3.6f
        // Below 1 m/s (3.6 km/h) the estimate is 0. Example: yawRate 0.2 at 72 km/h (20 m/s) gives
        // 0.2×-6000/22 ≈ -54.5°. The +2 in the divisor limits growth at low speed: at 1.5 m/s the
        // same yaw gives about -342.9°, just inside the ±360° clamp.
        if (speedMps > 1.0f) {
            (yawRate * -6000f / (speedMps + 2.0f)).coerceIn(-360f, 360f)
        } else {
            0f
        }
    }

    // Smoothly interpolate steering movements
    val animatedAngle by animateFloatAsState(
        targetValue = estimatedAngle
    )

    // Running maximum steering angle of the current turn
    val turnPeakAngle = rememberTurnPeakSteeringAngle(estimatedAngle)

    DashboardCard(
        modifier = modifier,
        title = "Steering Rotation"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // When true, the wheel box, spacer and fonts all switch to their larger variants
            // below.
            val isUncMode = LocalUncMode.current
            // Everything below sizes from the available height relative to 180dp. Example: 270dp
            // gives scale 1.5, so the wheel box is 180dp, or 217.5dp in the larger mode.
            val scale = (maxHeight / 180.dp).coerceIn(0.4f, 5.0f)

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Companion.CenterHorizontally
            ) {
                // Canvas containing the graphical Steering Wheel & Peak Gauge overlay
                Box(
                    modifier = Modifier.size(if (isUncMode) 145.dp * scale else 120.dp * scale),
                    contentAlignment = Alignment.Center
                ) {
                    SteeringWheelWithPeakGauge(
                        animatedAngleDeg = animatedAngle,
                        turnPeakAngleDeg = turnPeakAngle,
                        scale = scale,
                        modifier = Modifier.fillMaxSize()
                    )
                }


                Spacer(modifier = Modifier.height(if (isUncMode) 2.dp * scale else 4.dp * scale))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Shows the signed raw estimate, not the animated value, so the number can
                    // jump ahead of the wheel drawing.
                    Text(
                        text = "${estimatedAngle.roundToInt()}°",
                        color = Color.White,
                        fontSize = if (isUncMode) 32.sp * scale else 15.sp * scale,
                        fontWeight = FontWeight.Black
                    )

                    // Display the MAX turn angle indicator
                    if (abs(turnPeakAngle) >= 3f) {
                        // Uses the same 3° threshold as the canvas arc, so the MAX text and the
                        // gauge overlay appear and disappear together.
                        Spacer(modifier = Modifier.width(8.dp * scale))
                        Text(
                            text = "MAX ${abs(turnPeakAngle).roundToInt()}°",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = if (isUncMode) 16.sp * scale else 11.sp * scale,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
