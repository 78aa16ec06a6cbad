/*
 * Renders a dashboard card showing the current gear, a throttled RPM number and a horizontal rev
 * bar scaled against the rev limiter. Incoming rpm values pass through a 200 ms throttle held in
 * remembered state, and every visual below reads the throttled value rather than the raw one. The
 * card's height drives one scale factor that sizes the gear box, texts, spacers and bar, with a
 * separate set of sizes when LocalUncMode is true. The bar, its tick lines and its labels all
 * compare against the same progress fraction, so they change color at the same thresholds.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws the card for one telemetry snapshot, with revWarning and revLimiter in the same units as
 * rpm; a non-positive revLimiter leaves the bar empty, and a non-positive revWarning turns off
 * both the blink and the warning marker.
 */
@Composable
fun GearCard(
    modifier: Modifier = Modifier,
    currentGear: Byte,
    rpm: Float,
    revWarning: Float,
    revLimiter: Float
) {
    // Refresh the displayed RPM at most every 200 ms so the labels stay readable
    var displayedRpm by remember { androidx.compose.runtime.mutableStateOf(rpm) }
    var lastRpmUpdateMs by remember { androidx.compose.runtime.mutableStateOf(0L) }
    
    // Read on every recomposition; the throttle below compares it with the timestamp of the last
    // value shown.
    val currentTimeMs = com.garnonex.pitcrewhub.getCurrentTimeMillis()
    // The throttle check runs when this function recomposes, and the effect below shows a reading
    // held back by it once the wait ends. A zero reading bypasses the 200
    // ms wait so a drop to zero shows at once, and the initial timestamp of 0 lets the first
    // reading through.
    if (currentTimeMs - lastRpmUpdateMs >= 200L || rpm == 0f) {
        displayedRpm = rpm
        lastRpmUpdateMs = currentTimeMs
    }
    // Keyed on rpm, so each new reading cancels any pending wait and starts a new one; the last
    // reading of a burst therefore shows once its 200 ms window runs out, even if no further
    // recomposition arrives.
    androidx.compose.runtime.LaunchedEffect(rpm) {
        if (displayedRpm != rpm) {
            // Waits only for the rest of the window: with the last update at 1000 ms and now at
            // 1120 ms, the delay is 80 ms; a zero or negative result makes delay return without
            // suspending.
            kotlinx.coroutines.delay(200L - (com.garnonex.pitcrewhub.getCurrentTimeMillis() - lastRpmUpdateMs))
            displayedRpm = rpm
            // Restamps the time so the throttle check measures the next window from this update.
            lastRpmUpdateMs = com.garnonex.pitcrewhub.getCurrentTimeMillis()
        }
    }

    // Gear bytes 0 and 15 get letters; any other value, including a negative byte, prints as its
    // number.
    val gearText = when (currentGear.toInt()) {
        0 -> "N"
        15 -> "R"
        else -> currentGear.toString()
    }

    DashboardCard(
        modifier = modifier,
        title = "Gear & Shift"
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // Small layouts trim only the column padding; every size still follows scaleFactor.
            val isSmall = maxHeight < 140.dp || maxWidth < 200.dp
            // A height of 180 dp gives 1.0 and 90 dp gives 0.5; anything under 72 dp is held at
            // 0.4.
            val scaleFactor = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            // In the default mode a 90 dp tall card gives a 35 dp gear box, while LocalUncMode
            // makes it 59 dp.
            val boxSize = if (isUncMode) (118 * scaleFactor).dp else (70 * scaleFactor).dp
            // Clamped so an RPM above the limiter fills the bar without overflowing; 6000 rpm
            // against 8000 gives 0.75.
            val progress = if (revLimiter > 0) (displayedRpm / revLimiter).coerceIn(0f, 1f) else 0f
            
            // The positive check keeps a zero or unset warning from flagging every reading.
            val isOverRevWarning = displayedRpm >= revWarning && revWarning > 0.0f
            
            // The transition runs whether or not the warning is on; its alpha is only read in the
            // warning branch.
            val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition()
            // Each 100 ms tween runs in one direction, so alpha swings from 1.0 to 0.1 and back
            // every 200 ms.
            val blinkAlpha by infiniteTransition.animateFloat(
                initialValue = 1.0f,
                targetValue = 0.1f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(100),
                    repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                )
            )
            
            val barColor = if (isOverRevWarning) {
                Color.Red.copy(alpha = blinkAlpha)
            } else {
                when {
                    // At 0.75 the bar turns orange, for example at 6000 of 8000 rpm, unless the
                    // warning blink has taken over.
                    progress >= 0.75f -> Color(0xFFFF9800) // Orange
                    else -> Color.Green
                }
            }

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
                // Gear display
                val dashboardColors = LocalDashboardColors.current
                Box(
                    modifier = Modifier
                        .size(boxSize)
                        .background(dashboardColors.innerSurface, RoundedCornerShape(8.dp))
                        .border(1.dp, dashboardColors.innerBorder, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Font size follows the box, so a 70 dp box gives 59.5 sp.
                    Text(
                        text = gearText,
                        color = if (gearText == "R") Color.Red else Color.White,
                        fontSize = (boxSize.value * 0.85f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height((if (isUncMode) 4 * scaleFactor else 10 * scaleFactor).dp))
                // RPM Readout
                Text(
                    text = if (isUncMode) "${displayedRpm.toInt()} RPM" else "RPM: ${displayedRpm.toInt()}",
                    color = Color.White,
                    fontSize = (if (isUncMode) 28 * scaleFactor else 30 * scaleFactor).sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height((if (isUncMode) 4 * scaleFactor else 7 * scaleFactor).dp))
                // Rev Progress Bar Area with Labels
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((if (isUncMode) 34 * scaleFactor else 30 * scaleFactor).dp)
                ) {
                    // Taken from the inner constraints so the label offsets line up with the
                    // Canvas tick positions, which use the same width.
                    val totalWidth = maxWidth
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxSize(),
                        color = barColor,
                        trackColor = Color(0xFF334155),
                        strokeCap = StrokeCap.Butt
                    )
                    // Tick lines drawn over the bar
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        val fractions = listOf(0.25f, 0.50f, 0.75f)
                        
                        for (f in fractions) {
                            val xPos = w * f
                            // A tick the bar has passed switches to the same passed color the
                            // labels use, which keeps it visible on top of the filled bar.
                            val color = if (progress >= f) {
                                Color(0xFF101726)
                            } else {
                                Color(0x44FFFFFF)
                            }
                            drawLine(
                                color = color,
                                start = androidx.compose.ui.geometry.Offset(xPos, 0f),
                                end = androidx.compose.ui.geometry.Offset(xPos, h),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }

                        // The marker is drawn only when the warning sits strictly inside the bar;
                        // a warning at or above the limiter would land at or past the right edge.
                        if (revLimiter > 0 && revWarning > 0 && revWarning < revLimiter) {
                            // A warning of 7500 against 8000 rpm puts the marker at 0.9375 of the
                            // width.
                            val warnFraction = revWarning / revLimiter
                            val xPos = w * warnFraction
                            // Because progress uses the throttled RPM and the limiter is positive
                            // here, the marker changes color at the same moment the bar goes red.
                            val color = if (progress >= warnFraction) {
                                Color(0xFF101726) // Passed
                            } else {
                                Color(0xFFEF4444) // Red
                            }
                            drawLine(
                                color = color,
                                start = androidx.compose.ui.geometry.Offset(xPos, 0f),
                                end = androidx.compose.ui.geometry.Offset(xPos, h),
                                strokeWidth = 3.dp.toPx()
                            )
                        }
                    }
                    
                    // Percentage labels placed next to the tick lines
                    Text(
                        text = "25%",
                        modifier = Modifier.offset(x = totalWidth * 0.25f - 10.dp, y = 2.dp),
                        color = if (progress >= 0.25f) Color(0xFF101726) else Color(0xAAFFFFFF),
                        fontSize = (8 * scaleFactor).sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Each label is shifted 10 dp left of its tick, so on a 300 dp bar this label
                    // starts at 140 dp.
                    Text(
                        text = "50%",
                        modifier = Modifier.offset(x = totalWidth * 0.50f - 10.dp, y = 2.dp),
                        color = if (progress >= 0.50f) Color(0xFF101726) else Color(0xAAFFFFFF),
                        fontSize = (8 * scaleFactor).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "75%",
                        modifier = Modifier.offset(x = totalWidth * 0.75f - 10.dp, y = 2.dp),
                        color = if (progress >= 0.75f) Color(0xFF101726) else Color(0xAAFFFFFF),
                        fontSize = (8 * scaleFactor).sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Uses the same guard as the Canvas marker, so the label appears only together
                    // with its line.
                    if (revLimiter > 0 && revWarning > 0 && revWarning < revLimiter) {
                        val warnFraction = revWarning / revLimiter
                        // Placed 16 dp down and 15 dp left of the marker, below the row of
                        // percentage labels.
                        Text(
                            text = "Rev",
                            modifier = Modifier.offset(x = totalWidth * warnFraction - 15.dp, y = 16.dp),
                            color = if (progress >= warnFraction) Color(0xFF101726) else Color(0xFFEF4444),
                            fontSize = (8 * scaleFactor).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
