/*
 * Computes how far the current lap is ahead of or behind the stint's best lap and shows it on a
 * dashboard card. calculateLiveStintDelta finds the best lap's elapsed time at the current
 * distance by interpolating its distance-sorted trace, then subtracts that from the current lap
 * time. StintDeltaCard calls it during composition and suppresses the delta after a long
 * stationary spell. It shows the result at most once per second, and a separate one-second loop
 * compares raw samples to pick a trend arrow. The throttled value drives both the text readout and
 * a bar gauge clamped to ±5 s, while formatSeconds and AutoSizeText handle number formatting and
 * shrinking the header texts until they fit.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.delay

fun calculateLiveStintDelta(
    currentDistanceMeters: Float,
    currentLapTimeMs: Int,
    stintBestTrace: List<LapDistancePoint>,
    stintBestLapTimeMs: Int
): Double? {
    // Null means "no delta": either no usable best lap (zero, negative or the Int.MAX_VALUE
    // sentinel) or the current lap timer has not started.
    if (stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || currentLapTimeMs <= 0) return null

    // With fewer than two trace points there is nothing to interpolate. The assumed best time
    // works out to min(current, best), so the result is max(0, current − best). For example, with
    // a 90000 ms best the result is 0 at 30000 ms and 5000 at 95000 ms.
    if (stintBestTrace.isEmpty() || stintBestTrace.size < 2) {
        val progressRatio = currentLapTimeMs.toDouble() / stintBestLapTimeMs.coerceAtLeast(1)
        val assumedBestTimeMs = stintBestLapTimeMs * progressRatio
        val cappedAssumedBestTimeMs = assumedBestTimeMs.coerceAtMost(stintBestLapTimeMs.toDouble())
        return currentLapTimeMs - cappedAssumedBestTimeMs
    }

    // Negative distances are treated as the start line.
    val dist = currentDistanceMeters.coerceAtLeast(0f)
    // binarySearch requires the trace to be sorted ascending by distanceMeters. On a miss it
    // returns −(insertionPoint) − 1.
    val bestIdx = stintBestTrace.binarySearch { it.distanceMeters.compareTo(dist) }

    val bestTimeMs: Double = if (bestIdx >= 0) {
        stintBestTrace[bestIdx].lapTimeMs.toDouble()
    } else {
        val insertionPoint = -bestIdx - 1
        // Before the first sample or past the last one, the nearest endpoint's time is used as is,
        // with no extrapolation.
        if (insertionPoint == 0) {
            stintBestTrace.first().lapTimeMs.toDouble()
        } else if (insertionPoint >= stintBestTrace.size) {
            stintBestTrace.last().lapTimeMs.toDouble()
        } else {
            val p1 = stintBestTrace[insertionPoint - 1]
            val p2 = stintBestTrace[insertionPoint]

            // The 0.001 floor avoids dividing by zero when two samples share a distance.
            val distRange = (p2.distanceMeters - p1.distanceMeters).coerceAtLeast(0.001f)
            val distRatio = ((dist - p1.distanceMeters) / distRange).coerceIn(0f, 1f)

            val speedP1 = p1.speed
            val speedP2 = p2.speed

            // Written as negations so that a NaN speed also takes the linear path; both speeds
            // must be at or below 0.05 for this branch.
            if (!(speedP1 > 0.05f) && !(speedP2 > 0.05f)) {
                // Stationary segment -> simple linear interpolation
                (p1.lapTimeMs + distRatio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            } else {
                // Moving segment -> integrate acceleration equations
                val v1Sq = speedP1 * speedP1
                val v2Sq = speedP2 * speedP2
                // Under constant acceleration, v² changes linearly with distance, so this gives
                // the speed at the current point.
                val vXSq = v1Sq + distRatio * (v2Sq - v1Sq)
                val vX = sqrt(vXSq.coerceAtLeast(0f).toDouble()).toFloat()
                val denominator = speedP1 + vX
                // Segment time is 2D/(v1+v2) and time to the point is 2x/(v1+vX), so their ratio
                // is distRatio·(v1+v2)/(v1+vX). For v1=10, v2=30 and distRatio 0.5: vX≈22.36 and
                // timeRatio≈0.618, because the slower start takes more of the time. The ratio does
                // not depend on speed units.
                val timeRatio = if (denominator > 0.01f) {
                    val resolved = (distRatio * (speedP1 + speedP2) / denominator).coerceIn(0f, 1f)
                    resolved
                } else {
                    distRatio
                }
                (p1.lapTimeMs + timeRatio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            }
        }
    }

    // A positive result means behind the best lap and a negative one means ahead, in milliseconds.
    return (currentLapTimeMs.toDouble() - bestTimeMs.toDouble())
}

@Composable
fun StintDeltaCard(
    modifier: Modifier = Modifier,
    currentLapTimeMs: Int,
    currentLapDistanceMeters: Float = 0f,
    stintBestTrace: List<LapDistancePoint> = emptyList(),
    stintBestLapTimeMs: Int,
    stintBestLapNumber: Int = 0,
    lastLapTimeMs: Int = -1,
    lastStintDeltaMs: Double? = null,
    data: GTData? = null,
    isTimeTrialMode: Boolean = false,
    onTimeTrialModeChanged: ((Boolean) -> Unit)? = null
) {
    // The Time Trial checkbox appears in the header only when a change callback is supplied; its
    // checked state comes entirely from isTimeTrialMode.
    DashboardCard(
        modifier = modifier,
        title = "Stint Delta",
        headerContent = {
            if (onTimeTrialModeChanged != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = isTimeTrialMode,
                        onCheckedChange = onTimeTrialModeChanged,
                        modifier = Modifier.scale(0.8f),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFF38BDF8),
                            uncheckedColor = Color.Gray
                        )
                    )
                    Text(
                        text = "Time Trial",
                        fontSize = 10.sp,
                        color = Color.LightGray
                    )
                }
            }
        }
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 1.dp, end = 6.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // Sizes scale against a 180 dp reference height, so a 90 dp card gives 0.5. The value
            // is clamped to 0.4..5.0.
            val scale = (this.maxHeight.value / 180f).coerceIn(0.4f, 5.0f)

            // Uses the same validity test as calculateLiveStintDelta, so "no best" greys out the
            // display consistently.
            val hasStintBest = stintBestLapTimeMs > 0 && stintBestLapTimeMs != Int.MAX_VALUE

            // Track speed tracking for 10-second disable timeout
            val zeroSpeedStartMs = remember { mutableStateOf(-1L) }
            // -1 in zeroSpeedStartMs means no stationary period is being timed.
            val isDeltaDisabled = remember { mutableStateOf(false) }
            val prevLapNum = remember { mutableStateOf(-1) }

            val currentLapNum = data?.currentLap?.toInt() ?: 0
            // A lap-number change (ignored on the first composition, where prevLapNum is still -1)
            // or a lap timer at or below 100 ms re-enables the delta and clears the stationary
            // timer.
            if ((prevLapNum.value != -1 && currentLapNum != prevLapNum.value) || currentLapTimeMs <= 100) {
                isDeltaDisabled.value = false
                zeroSpeedStartMs.value = -1L
            }
            prevLapNum.value = currentLapNum

            val speed = data?.carSpeed ?: 0f
            val now = getCurrentTimeMillis()

            // This runs on each recomposition, so the 10-second limit is only noticed when the
            // card recomposes. Speed below 0.5 must persist continuously while racing and unpaused
            // to disable the delta.
            if (data != null && data.inRace && !data.isPaused) {
                if (speed < 0.5f) {
                    if (zeroSpeedStartMs.value == -1L) {
                        zeroSpeedStartMs.value = now
                    } else if (now - zeroSpeedStartMs.value >= 10000L) {
                        isDeltaDisabled.value = true
                    }
                } else {
                    // Any movement cancels both the timer and a disabled state.
                    zeroSpeedStartMs.value = -1L
                    isDeltaDisabled.value = false
                }
            } else {
                // Outside an active race, or while paused, the timer restarts but an existing
                // disabled state is kept.
                zeroSpeedStartMs.value = -1L
            }

            // Recomputed only when one of these keys changes; including isDeltaDisabled makes
            // disabling produce null at once.
            val rawDeltaMs = remember(currentLapTimeMs, currentLapDistanceMeters, stintBestTrace, stintBestLapTimeMs, hasStintBest, isDeltaDisabled.value) {
                if (isDeltaDisabled.value) null else calculateLiveStintDelta(
                    currentDistanceMeters = currentLapDistanceMeters,
                    currentLapTimeMs = currentLapTimeMs,
                    stintBestTrace = stintBestTrace,
                    stintBestLapTimeMs = stintBestLapTimeMs
                )
            }

            // Throttled delta value state to update only once per second
            val deltaMs = remember { mutableStateOf<Double?>(null) }
            val lastDeltaUpdateMs = remember { mutableStateOf(0L) }
            val trendState = remember { mutableStateOf(0) } // 0 = flat/neutral, 1 = down, -1 = up

            // A null passes through immediately so a cleared delta shows without waiting.
            // lastDeltaUpdateMs starting at 0 lets the first value show at once.
            if (now - lastDeltaUpdateMs.value >= 1000L || rawDeltaMs == null) {
                deltaMs.value = rawDeltaMs
                lastDeltaUpdateMs.value = now
            }

            // rememberUpdatedState lets the running loop read the newest raw delta without
            // restarting the effect.
            val latestRawDeltaMs = rememberUpdatedState(rawDeltaMs)
            // The effect restarts when the disabled flag or the best time changes. That resets
            // previousDeltaMs to null, so the first tick after a restart reports a neutral trend.
            LaunchedEffect(isDeltaDisabled.value, stintBestLapTimeMs) {
                // Compare the live delta with the previous sample once per second to derive the trend
                var previousDeltaMs: Double? = null
                while (true) {
                    val currentDeltaMs = latestRawDeltaMs.value
                    val previous = previousDeltaMs
                    // Compares raw samples one second apart: 1 means the delta grew (losing time)
                    // and -1 means it shrank (gaining time).
                    trendState.value = if (isDeltaDisabled.value || stintBestLapTimeMs <= 0 || currentDeltaMs == null || previous == null) {
                        0
                    } else if (currentDeltaMs > previous) {
                        1
                    } else if (currentDeltaMs < previous) {
                        -1
                    } else {
                        0
                    }
                    previousDeltaMs = currentDeltaMs
                    // delay is cancellable, so the loop ends when the effect leaves composition or
                    // restarts.
                    delay(1000L)
                }
            }

            // An explicit lastStintDeltaMs wins; otherwise the delta is last lap minus best. For
            // example, 91500 − 90000 gives 1500 ms behind.
            val lastLapDeltaMs = remember(lastStintDeltaMs, lastLapTimeMs, stintBestLapTimeMs, hasStintBest) {
                lastStintDeltaMs
                    ?: if (hasStintBest && lastLapTimeMs > 0) {
                        (lastLapTimeMs - stintBestLapTimeMs).toDouble()
                    } else {
                        null
                    }
            }

            val currentDelta = deltaMs.value
            // An exact zero is neither ahead nor behind, so it gets the neutral colour.
            val isAhead = currentDelta != null && currentDelta < 0
            val isBehind = currentDelta != null && currentDelta > 0

            val numberColor = if (!hasStintBest) {
                Color(0xFF94A3B8) // Grey out when no best lap available
            } else if (isAhead) {
                Color(0xFF22C55E) // Green
            } else if (isBehind) {
                Color(0xFFEF4444) // Red
            } else {
                Color(0xFF38BDF8) // Light blue neutral
            }

            // A trend of 1 (losing time) shows a red down arrow, and -1 shows a green up arrow.
            val arrowSymbol = if (!hasStintBest || currentDelta == null) {
                "—"
            } else when (trendState.value) {
                1 -> "▼"
                -1 -> "▲"
                else -> "="
            }

            val arrowColor = if (!hasStintBest || currentDelta == null) {
                Color(0xFF94A3B8)
            } else when (trendState.value) {
                1 -> Color(0xFFEF4444)
                -1 -> Color(0xFF22C55E)
                else -> Color(0xFF38BDF8)
            }

            // The sign is added here because formatSeconds receives the absolute value. For
            // example, -1234.5 ms becomes 1.2345 s and then "-1.234s".
            val formattedDelta = if (!hasStintBest || currentDelta == null) {
                "--.--s"
            } else if (isAhead) {
                "-" + (abs(currentDelta) / 1000.0).formatSeconds() + "s"
            } else if (isBehind) {
                "+" + (abs(currentDelta) / 1000.0).formatSeconds() + "s"
            } else {
                "±0.000s"
            }

            val formattedStintBest = if (hasStintBest) {
                // The lap-number suffix is added only for a positive lap number.
                formatLapTime(stintBestLapTimeMs) + if (stintBestLapNumber > 0) " (L$stintBestLapNumber)" else ""
            } else {
                "N/A"
            }

            // Unlike the live readout, an exact zero here prints without the ± sign.
            val formattedLastDelta = if (!hasStintBest || lastLapDeltaMs == null) {
                "--"
            } else if (lastLapDeltaMs < 0) {
                "-" + (abs(lastLapDeltaMs) / 1000.0).formatSeconds() + "s"
            } else if (lastLapDeltaMs > 0) {
                "+" + (abs(lastLapDeltaMs) / 1000.0).formatSeconds() + "s"
            } else {
                "0.000s"
            }

            val lastDeltaColor = if (!hasStintBest || lastLapDeltaMs == null) {
                Color(0xFFCBD5E1)
            } else if (lastLapDeltaMs > 0) {
                Color(0xFFEF4444)
            } else if (lastLapDeltaMs < 0) {
                Color(0xFF22C55E)
            } else {
                Color(0xFF38BDF8)
            }

            // The reference width is 280 dp and the factor is capped at 1.0, so the header texts
            // only ever shrink. A 140 dp width gives 0.5.
            val horizontalScale = (this.maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Consolidated Best and Last Delta inline rows
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF0F172A))
                        .padding(horizontal = (6 * scale).dp, vertical = (3 * scale).dp),
                    horizontalArrangement = Arrangement.spacedBy((4 * scale).dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stint Best segment
                    AutoSizeText(
                        text = "BEST: $formattedStintBest",
                        modifier = Modifier.weight(1f),
                        color = if (hasStintBest) Color(0xFFF59E0B) else Color(0xFF64748B),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        targetTextSize = 22.sp * scale * horizontalScale,
                        textAlign = TextAlign.Center
                    )

                    // Last Lap Delta segment
                    AutoSizeText(
                        text = "LAST Δ: $formattedLastDelta",
                        modifier = Modifier.weight(1f),
                        color = lastDeltaColor,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        targetTextSize = 30.sp * scale * horizontalScale,
                        textAlign = TextAlign.Center
                    )
                }

                // Spacers scale with the card height like the texts around them.
                Spacer(modifier = Modifier.height(4.dp * scale))

                // 2. Live Delta Row with Trend Triangle Arrow
                Row(
                    modifier = Modifier.padding(vertical = 2.dp * scale),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = arrowSymbol,
                        color = arrowColor,
                        fontSize = 24.sp * scale,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.width(6.dp * scale))
                    Text(
                        text = formattedDelta,
                        color = numberColor,
                        fontSize = 28.sp * scale,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height(4.dp * scale))

                // Clamp debounced stable snapshot used by UI gauge strictly to ±5.0 seconds
                val dMs = deltaMs.value
                // Uses the throttled value, so the gauge moves at most once per second. Null maps
                // to 0, which draws no block, and 7200 ms clamps to 5.
                val clampedDeltaSec = remember(dMs) {
                    if (dMs == null) 0f else (dMs / 1000.0).toFloat().coerceIn(-5f, 5f)
                }

                // 3. Live gauge visualizer
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(14.dp * scale)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF0F172A))
                        .border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Cache the draw lambda per clamped delta value
                    val drawGauge = remember<DrawScope.() -> Unit>(clampedDeltaSec) {
                        {
                            // The draw lambda is rebuilt only when the clamped value changes.
                            val w = size.width
                            val h = size.height
                            val midX = w / 2f
                            
                            // Middle zero anchor
                            drawLine(
                                color = Color(0x88FFFFFF),
                                start = Offset(midX, 0f),
                                end = Offset(midX, h),
                                strokeWidth = 1.5.dp.toPx()
                            )
                            
                            // Plotted deviation block (Green if negative/ahead, Red if positive/behind)
                            if (clampedDeltaSec != 0f) {
                                // Map clampedDeltaSec from -5.0..+5.0 onto the -1.0..1.0 domain
                                val normalizedRatio = clampedDeltaSec / 5f
                                // The block fills a share of half the width. For example, -2.5 s
                                // gives a ratio of -0.5, so the block spans w/4 to the left of the
                                // centre line.
                                val blockWidth = (abs(normalizedRatio) * (w / 2f))
                                
                                // Both blocks are inset 2 dp top and bottom, so the centre line
                                // stays visible above and below them.
                                if (clampedDeltaSec < 0f) {
                                    // Ahead -> Draw green scaling leftwards from center line
                                    drawRect(
                                        color = Color(0xFF22C55E),
                                        topLeft = Offset(midX - blockWidth, 2.dp.toPx()),
                                        size = Size(blockWidth, h - 4.dp.toPx())
                                    )
                                } else {
                                    // Behind -> Draw red scaling rightwards from center line
                                    drawRect(
                                        color = Color(0xFFEF4444),
                                        topLeft = Offset(midX, 2.dp.toPx()),
                                        size = Size(blockWidth, h - 4.dp.toPx())
                                    )
                                }
                            }
                        }
                    }
                    // Canvas passes the cached lambda straight to onDraw.
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                        onDraw = drawGauge
                    )
                }

                Spacer(modifier = Modifier.height(3.dp * scale))

                // 4. Text scale side-labels below the gauge field
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // These labels match the ±5 s clamp used by the gauge.
                    Text(
                        text = "-5.0s (Ahead)",
                        color = Color(0xFF22C55E),
                        fontSize = 8.sp * scale,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "0.0",
                        color = Color(0xFF94A3B8),
                        fontSize = 8.sp * scale,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "+5.0s (Behind)",
                        color = Color(0xFFEF4444),
                        fontSize = 8.sp * scale,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Callers pass non-negative seconds. The result truncates rather than rounds to whole
 * milliseconds.
 */
private fun Double.formatSeconds(): String {
    val sec = this
    // The tiny epsilon keeps values such as 1.234, stored slightly low in binary, from truncating
    // to 1233. For example, 1.05 gives 1050 and then "1.050".
    val totalMillis = (sec * 1000 + 1e-6).toLong()
    val wholeSec = totalMillis / 1000
    val millis = (totalMillis % 1000).toInt()
    // Milliseconds are zero-padded, so 5 ms prints as "005".
    return "$wholeSec." + millis.toString().padStart(3, '0')
}

@Composable
private fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    maxLines: Int = 1,
    targetTextSize: TextUnit = 16.sp,
    minTextSize: TextUnit = 6.sp,
    textAlign: TextAlign? = null
) {
    // The font size restarts at the target whenever the text or the target size changes.
    val currentFontSize = remember(text, targetTextSize) { mutableStateOf(targetTextSize.value) }
    
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = currentFontSize.value.sp,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = maxLines,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.hasVisualOverflow && currentFontSize.value > minTextSize.value) {
                // Each overflowing layout lowers the size by 0.5 sp, which triggers another
                // layout, until the text fits or hits minTextSize. Going from 22 sp to 6 sp takes
                // up to 32 steps.
                currentFontSize.value = (currentFontSize.value - 0.5f).coerceAtLeast(minTextSize.value)
            }
        }
    )
}
