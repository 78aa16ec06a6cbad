/*
 * Renders a dashboard card that shows oil pressure and, when the boost reading indicates a turbo,
 * a 270-degree boost gauge labelled in bar. Every text size and the gauge size are multiplied by
 * one scale factor taken from the available height, so the layout grows and shrinks with the card.
 * Oil pressure is formatted once, in psi or bar depending on the measurement system, and both
 * layouts reuse that string. When the value read from LocalUncMode is true, both layouts drop
 * their captions and enlarge their main numbers.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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
import kotlin.math.cos
import kotlin.math.sin

/**
 * Both inputs are treated as bar: boost is shown with a BAR label, and oil pressure is converted
 * to psi with the bar-to-psi factor. Only boost is animated.
 */
@Composable
fun TurboCard(
    modifier: Modifier = Modifier,
    boost: Float,
    oilPressure: Float,
    measurementSystem: MeasurementSystem
) {
    DashboardCard(modifier = modifier, title = "Turbo & Oil Press") {

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(start = 4.dp, top = 1.dp, end = 4.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // A height of 180dp gives scale 1 and 90dp gives 0.5. A height of 36dp would give 0.2
            // but is clamped up to 0.4. The upper clamp of 5 stops growth beyond 900dp.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5f)
            // Imperial oil pressure is truncated rather than rounded: 3.0 bar times 14.5038 is
            // 43.51, which is shown as 43 psi.
            val isImperial = measurementSystem == MeasurementSystem.IMPERIAL

            // Calculate oil string once so it's available for both layouts
            val oilPressureStr = if (isImperial) {
                "${(oilPressure * 14.5038f).toInt()} psi"
            } else {
                "${oilPressure.formatFloat(1)} bar"
            }

            val isUncMode = LocalUncMode.current

            // If boost is at or below -0.98 bar, no turbo is present. Just show Oil Pressure larger!
            val hasTurbo = boost > -0.98f

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The check above is strictly greater than, so a boost of exactly -0.98 falls into
                // this no-gauge branch.
                if (!hasTurbo) {
                    if (!isUncMode) {
                        Text(text = "Turbo: N / A", color = Color.Gray, fontSize = (10 * scale).sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height((6 * scale).dp))
                    }

                    // With no gauge, oil pressure becomes the headline number. Its base size is 58
                    // in the alternate mode and 26 otherwise, each multiplied by scale.
                    Text(
                        text = oilPressureStr,
                        color = Color(0xFF10B981),
                        fontSize = if (isUncMode) (58 * scale).sp else (26 * scale).sp,
                        fontWeight = FontWeight.Black
                    )

                    if (!isUncMode) {
                        Spacer(modifier = Modifier.height((2 * scale).dp))
                        Text(text = "OIL PRESSURE", color = Color.Gray, fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold)
                    }

                } else {
                    // Turbo is active, draw the circular gauge
                    val animatedBoost by animateFloatAsState(targetValue = boost)
                    val minBar = -1f
                    val maxBar = 2.5f
                    // Maps the animated boost from the -1 to 2.5 bar range onto 0 to 1. For
                    // example, a boost of 0.5 gives 1.5 / 3.5, about 0.43. Values outside the
                    // range are clamped, so the arc never runs past its track.
                    val fraction = ((animatedBoost - minBar) / (maxBar - minBar)).coerceIn(0f, 1f)

                    // The box is square, so a radius taken from the canvas width also fits its
                    // height.
                    Box(modifier = Modifier.size(if (isUncMode) (130 * scale).dp else (95 * scale).dp), contentAlignment = Alignment.Center) {

                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val canvasSize = size
                            val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
                            val radius = canvasSize.width / 2f
                            val strokeWidth = if (isUncMode) 9.dp.toPx() else 5.dp.toPx()

                            // Canvas angles run clockwise from three o'clock. Starting at 135
                            // degrees and sweeping 270 leaves a 90-degree gap centred at the
                            // bottom. This faint track is drawn first so the value arc paints over
                            // it.
                            drawArc(
                                color = Color(0x15FFFFFF),
                                startAngle = 135f, sweepAngle = 270f, useCenter = false,
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                            )

                            val zeroFraction = (0f - minBar) / (maxBar - minBar)
                            // A fraction of 0.43 sweeps about 116 degrees.
                            val sweepAngle = 270f * fraction

                            // The colour follows the raw boost, not the animated value. It
                            // switches as soon as the reading crosses zero, while the arc length
                            // is still animating.
                            val isPositiveBoost = boost >= 0f
                            val arcColor = if (isPositiveBoost) Color(0xFFF97316) else Color(0xFF0EA5E9)

                            drawArc(
                                color = arcColor,
                                startAngle = 135f, sweepAngle = sweepAngle, useCenter = false,
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                            )

                            // Zero bar sits at fraction 1 / 3.5, about 0.286, which places the
                            // tick at about 212 degrees, up and to the left of centre.
                            val zeroAngle = 135f + (270f * zeroFraction)
                            val markerLen = 3.dp.toPx()
                            // The tick reaches 3dp inside and 3dp outside the radius, so it
                            // crosses the stroke.
                            val r1 = radius - markerLen
                            val r2 = radius + markerLen
                            val angleRad = Math.toRadians(zeroAngle.toDouble())

                            // A point on the circle is center plus r times cos for x and center
                            // plus r times sin for y. A positive sine moves the point down because
                            // canvas y grows downward.
                            val cosA = cos(angleRad).toFloat()
                            val sinA = sin(angleRad).toFloat()

                            drawLine(
                                color = Color.White.copy(alpha = 0.6f),
                                start = Offset(center.x + r1 * cosA, center.y + r1 * sinA),
                                end = Offset(center.x + r2 * cosA, center.y + r2 * sinA),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }

                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            // Values of zero or more get an explicit plus sign. This matches the
                            // orange colour chosen by the same test, so zero boost reads as
                            // positive.
                            val displayValue = if (boost >= 0f) "+" + boost.formatFloat(2) else boost.formatFloat(2)

                            Text(
                                text = displayValue,
                                color = if (boost >= 0f) Color(0xFFF97316) else Color(0xFF0EA5E9),
                                fontSize = if (isUncMode) (32 * scale).sp else (16 * scale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "BAR",
                                color = Color.LightGray,
                                fontSize = if (isUncMode) (13 * scale).sp else (8 * scale).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // The alternate mode uses a tighter gap and shows the bare oil string below
                    // the gauge. The standard mode prefixes it with a caption.
                    Spacer(modifier = Modifier.height(if (isUncMode) (4 * scale).dp else (6 * scale).dp))
                    Text(
                        text = if (isUncMode) oilPressureStr else "OIL PRESS: $oilPressureStr",
                        color = Color(0xFF10B981),
                        fontSize = if (isUncMode) (20 * scale).sp else (12 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
