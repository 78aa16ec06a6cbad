/*
 * Renders a dashboard card with the current gear, an RPM readout and a ten-segment shift-light
 * bar. The incoming rpm is throttled into displayedRpm state, and that value drives both the text
 * and the LED fill. The fill is measured against revWarning, or against revLimiter when revWarning
 * is not positive. All sizes scale with the card's available height, and the last LED blinks once
 * the warning point or full fill is reached.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.delay

/**
 * Draws the gear, RPM and LED bar. A revWarning or revLimiter of zero or below counts as unset; if
 * both are unset, the LEDs stay dark.
 */
@Composable
fun GearLedCard(
    modifier: Modifier = Modifier,
    currentGear: Byte,
    rpm: Float,
    revWarning: Float,
    revLimiter: Float
) {
    // Throttle displayed RPM updates to at most one every 200 ms (zero is shown immediately)
    var displayedRpm by remember { mutableStateOf(rpm) }
    // Because this starts at 0, the first check passes whenever the clock reads at least 200.
    var lastRpmUpdateMs by remember { mutableStateOf(0L) }
    val now = getCurrentTimeMillis()
    // Suppose the last update was at 1000. A reading arriving at 1120 is held back, while one at
    // 1200 is shown. A zero rpm skips the wait so a stopped engine shows at once.
    if (now - lastRpmUpdateMs >= 200L || rpm == 0f) {
        displayedRpm = rpm
        lastRpmUpdateMs = now
    }
    // A reading held back by the 200 ms wait is shown once that wait has passed.
    LaunchedEffect(rpm) {
        // The effect restarts whenever rpm changes, which cancels any pending delay. Only the
        // newest held-back reading is applied.
        if (displayedRpm != rpm) {
            // Waits out the rest of the window. With the last update at 1000 and the clock at
            // 1120, it delays 80 ms; a negative remainder becomes 0.
            delay((200L - (getCurrentTimeMillis() - lastRpmUpdateMs)).coerceAtLeast(0L))
            displayedRpm = rpm
            lastRpmUpdateMs = getCurrentTimeMillis()
        }
    }

    // Gear 0 shows as N and 15 as R; any other value prints its number.
    val gearText = when (currentGear.toInt()) {
        0 -> "N"
        15 -> "R"
        else -> currentGear.toString()
    }

    DashboardCard(modifier = modifier, title = "Gear & Shift (LED)") {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // These thresholds are dp values and pick the tighter padding below.
            val isSmall = maxHeight.value < 140f || maxWidth.value < 200f
            // A height of 360 gives a scale of 2.0. A height of 50 would give 0.28, which is
            // clamped to 0.4.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            // At scale 2.0 the gear box is 236 dp in this mode and 140 dp otherwise.
            val boxSize = if (isUncMode) (118 * scale).dp else (70 * scale).dp
            val maxRpmForLeds = if (revWarning > 0) revWarning else if (revLimiter > 0) revLimiter else 0f
            // For example, 6000 RPM against a maximum of 8000 gives 0.75.
            val progress = if (maxRpmForLeds > 0) (displayedRpm / maxRpmForLeds).coerceIn(0f, 1f) else 0f
            // This needs a positive revWarning. When only revLimiter is set, blinking instead
            // comes from progress reaching 1.
            val isOverRevWarning = displayedRpm >= revWarning && revWarning > 0

            val infiniteTransition = rememberInfiniteTransition()
            // Alpha fades from 1 to 0.1 and back, a 200 ms full cycle.
            val blinkAlpha by infiniteTransition.animateFloat(
                initialValue = 1f,
                targetValue = 0.1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(100), // 100ms per fade direction
                    repeatMode = RepeatMode.Reverse
                )
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (isSmall) 4.dp else 12.dp,
                        top = if (isSmall) 2.dp else 4.dp,
                        end = if (isSmall) 4.dp else 12.dp,
                        bottom = if (isSmall) 2.dp else 8.dp
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val colors = LocalDashboardColors.current
                Box(
                    modifier = Modifier
                        .size(boxSize)
                        .background(colors.innerSurface, RoundedCornerShape(8.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = gearText,
                        color = if (gearText == "R") Color.Red else Color.White,
                        fontSize = (boxSize.value * 0.85f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height((if (isUncMode) 4 * scale else 10 * scale).dp))

                Text(
                    text = if (isUncMode) "${displayedRpm.toInt()} RPM" else "RPM: ${displayedRpm.toInt()}",
                    color = Color.White,
                    fontSize = (if (isUncMode) 28 * scale else 30 * scale).sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height((if (isUncMode) 4 * scale else 10 * scale).dp))

                // LED Grid (Bar Style)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((if (isUncMode) 28 * scale else 25 * scale).dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val ledCount = 10
                    for (i in 0 until ledCount) {
                        // LED i lights once progress reaches (i+1)/10. At 0.75, LEDs 0 to 6 are
                        // lit.
                        val ledFraction = (i + 1).toFloat() / ledCount
                        // In the blinking state every LED is lit, whatever the progress.
                        val isBlinkingState = isOverRevWarning || progress >= 1.0f
                        val isLastLed = i == ledCount - 1

                        // Determine if LED should be bright
                        val isActive = progress >= ledFraction || (isBlinkingState)

                        val ledColor = if (isActive) {
                            when {
                                // Only the last LED blinks; the rest keep their zone colour. LEDs
                                // 0 to 4 are green, 5 to 7 orange and 8 to 9 red.
                                isBlinkingState && isLastLed -> Color.Red.copy(alpha = blinkAlpha)
                                i >= 8 -> Color.Red
                                i >= 5 -> Color(0xFFFF9800) // Orange
                                else -> Color.Green
                            }
                        } else {
                            // Unlit LEDs use this dark colour.
                            Color(0xFF334155) // Off
                        }

                        // Weight 1f splits the row evenly across the ten LEDs. Lit LEDs are drawn
                        // taller, at 80% of the row height against 60%.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = (2 * scale).dp)
                                .fillMaxHeight(if (isActive) 0.8f else 0.6f)
                                .background(ledColor, RoundedCornerShape(50))
                                .border(1.dp, Color(0xFF101726), RoundedCornerShape(50))
                        )
                    }
                }
            }
        }
    }
}
