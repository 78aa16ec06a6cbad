/*
 * Estimates a steering angle from yaw rate and speed and shows it as a rotating steering-wheel
 * drawing with the whole-degree angle below it. The estimate is recomputed on each recomposition.
 * animateFloatAsState eases the Canvas rotation toward that target, while the label shows the
 * unanimated value. The wheel, spacer and text sizes scale with the card's available height, and
 * LocalUncMode switches to a larger wheel and text inside the shared DashboardCard frame.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WheelRotationCard(
    modifier: Modifier = Modifier,
    yawRate: Float,
    speedKmh: Float
) {
    // Formula: Angle = (yawRate * -6000) / (speedMps + 2). 
    val speedMps = speedKmh / 3.6f
    // Worked example: yawRate 0.1 at 72 km/h gives 20 m/s, so 0.1 * -6000 / 22 ≈ -27.3. A positive
    // yaw rate gives a negative angle, and the result is clamped to ±360. The test is strict, so
    // exactly 1 m/s falls to the zero branch.
    val estimatedAngle = if (speedMps > 1.0f) { 
        (yawRate * -6000f / (speedMps + 2f)).coerceIn(-360f, 360f) 
    } else { 
        // Below 1 m/s the wheel is shown straight ahead.
        0f
    }
    
    // Only the rotation uses this animated value. When speed drops below 1 m/s the target becomes
    // 0 and the drawing eases back to centre, while the label jumps at once.
    val animatedAngle by animateFloatAsState(targetValue = estimatedAngle)
    
    DashboardCard(
        modifier = modifier,
        title = "Steering Rotation"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // Scale is relative to a 180 dp height. For example, 90 dp gives 0.5, so the normal
            // wheel box becomes 55 dp. The clamp keeps very short or tall cards between 0.4x and
            // 5x.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The box is 140 or 110 times scale in dp, depending on mode. The Canvas fills it,
                // so the box size alone sets the wheel size.
                Box(modifier = Modifier.size((if (isUncMode) 140 * scale else 110 * scale).dp), contentAlignment = Alignment.Center) {
                    // Sporty Formula-1 Steering Wheel Canvas
                    Canvas(modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(rotationZ = animatedAngle)) {
                    // rotationZ spins the drawn layer about the layer's centre by default. The
                    // shapes below are therefore laid out unrotated around cx, cy.
                    val w = size.width
                    val h = size.height
                    val cx = w / 2f
                    val cy = h / 2f
                    // Every shape is placed as a fraction of this radius, which is 45% of the
                    // smaller side, so the drawing scales with the box and stays inside it.
                    val radius = minOf(w, h) * 0.45f
                    
                    // Draw Wheel Body
                    drawRoundRect(
                        color = Color(0xFF1E293B),
                        topLeft = Offset(cx - radius * 0.7f, cy - radius * 0.4f),
                        size = androidx.compose.ui.geometry.Size(radius * 1.4f, radius * 0.8f),
                        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                    )
                    
                    // Draw Left and Right Grips
                    drawRoundRect(
                        color = Color(0xFF0F172A),
                        topLeft = Offset(cx - radius * 0.85f, cy - radius * 0.5f),
                        size = androidx.compose.ui.geometry.Size(radius * 0.25f, radius * 1.0f),
                        cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                    )
                    // This grip mirrors the left one. The left spans cx - 0.85r to cx - 0.6r, and
                    // this one spans cx + 0.6r to cx + 0.85r.
                    drawRoundRect(
                        color = Color(0xFF0F172A),
                        topLeft = Offset(cx + radius * 0.6f, cy - radius * 0.5f),
                        size = androidx.compose.ui.geometry.Size(radius * 0.25f, radius * 1.0f),
                        cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                    )
                    
                    // Racing Digital Screen (Central Display)
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(cx - radius * 0.3f, cy - radius * 0.25f),
                        size = androidx.compose.ui.geometry.Size(radius * 0.6f, radius * 0.35f)
                    )
                    // This is the same rectangle as the black screen, drawn after it as a 1.5 dp
                    // outline so the border sits on top.
                    drawRect(
                        color = Color(0xFF38BDF8),
                        topLeft = Offset(cx - radius * 0.3f, cy - radius * 0.25f),
                        size = androidx.compose.ui.geometry.Size(radius * 0.6f, radius * 0.35f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5.dp.toPx())
                    )
                    
                    // Led Warning Lights (Top)
                    drawCircle(color = Color.Red, radius = 3.5.dp.toPx(), center = Offset(cx - radius * 0.45f, cy - radius * 0.15f))
                    drawCircle(color = Color.Green, radius = 3.5.dp.toPx(), center = Offset(cx + radius * 0.45f, cy - radius * 0.15f))
                    
                    // Buttons (Bottom)
                    drawCircle(color = Color.Yellow, radius = 3.5.dp.toPx(), center = Offset(cx - radius * 0.45f, cy + radius * 0.15f))
                    drawCircle(color = Color(0xFFE2E8F0), radius = 3.5.dp.toPx(), center = Offset(cx + radius * 0.45f, cy + radius * 0.15f))
                    
                    // Center Button
                    drawCircle(
                        color = Color(0xFF475569),
                        radius = 8.dp.toPx(),
                        center = Offset(cx, cy + radius * 0.2f)
                    )
                    }
                }
                
                // Mode-dependent spacing between the wheel and the label: 4 or 6 dp times scale.
                Spacer(Modifier.height((if(isUncMode) 4 * scale else 6 * scale).dp))
                // toInt truncates toward zero, so -27.3 shows as "-27°".
                Text(
                    text = "${estimatedAngle.toInt()}°",
                    color = Color.White,
                    fontSize = (if (isUncMode) 38 * scale else 16 * scale).sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
