/*
 * Draws a dashboard card that shows how far the current lap is ahead of or behind the stint's best
 * lap, with a trend arrow and a status footer. On each recomposition it reads the telemetry frame
 * and updates remembered state: it resets on a lap change, and a stationary timer disables the
 * delta after 10 s at low speed. It then computes a raw delta, either by matching the car's
 * position against the best-lap trace or from lap distance. Raw values are buffered and folded
 * into the displayed value about once per second, and the change against the previous displayed
 * value drives the trend. Colors, text and font sizes follow from the displayed value and the
 * card's measured size.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

import kotlin.math.abs

/**
 * The stint best counts as a usable baseline only when its time is positive, is not Int.MAX_VALUE,
 * and its trace has at least two points. All the state remembered below lasts only while this call
 * site stays in composition.
 */
@Composable
fun SimpleDeltaCard(
    modifier: Modifier = Modifier,
    currentLapTimeMs: Int,
    currentLapDistanceMeters: Float = 0f,
    stintBestTrace: List<LapDistancePoint> = emptyList(),
    stintBestLapTimeMs: Int,
    stintBestLapNumber: Int = 0,
    data: GTData? = null,
    highPrecisionDeltaEnabled: Boolean = true
) {
    DashboardCard(
        modifier = modifier,
        title = "Simple Delta"
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // Sizes scale against a reference of 180 dp high and 280 dp wide. For example, a card
            // 90 dp high gives scale 0.5, and a card 560 dp wide is capped at widthScale 1.0, so
            // wider cards never enlarge the text.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            val widthScale = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

            val hasStintBest = stintBestLapTimeMs > 0 && stintBestLapTimeMs != Int.MAX_VALUE && stintBestTrace.size >= 2
            
            // A value of -1 means no low-speed period has started. Together with the flags below,
            // remember keeps these values across recompositions, so each new telemetry frame
            // advances a small state machine.
            var zeroSpeedStartMs by remember { mutableStateOf(-1L) }
            var isDeltaDisabled by remember { mutableStateOf(false) }
            var prevLapNum by remember { mutableStateOf(-1) }
            var prevBestLapTimeMs by remember { mutableStateOf(-1) }
            // A single-slot array lets the remember block below write the matched trace index
            // without a state write. Every reset puts -1 back into the slot, and that value is
            // then passed to the next search.
            val lastMatchedIdxRef = remember { IntArray(1) { -1 } }
            // Both objects are created once and passed to every high-precision call as context and
            // outResult, so each frame reuses the same instances.
            val hpContext = remember { HighPrecisionDeltaContext() }
            val hpResultHolder = remember { HighPrecisionDeltaResult() }

            // 1Hz Stabilized Delta State
            val deltaIntervalSamples = remember { mutableListOf<Double>() }
            // Holds the displayed delta in milliseconds, and null shows placeholder text. Apart
            // from the first value, which appears at once, it changes only at the one-second
            // updates.
            var deltaMs by remember { mutableStateOf<Double?>(null) }
            var lastDeltaUpdateMs by remember { mutableStateOf(0L) }
            var trendState by remember { mutableStateOf(0) } // -1: Down (Green), 0: Equal (Blue), 1: Up (Red)
            var prevDeltaForTrend by remember { mutableStateOf<Double?>(null) }

            val currentLapNum = data?.currentLap?.toInt() ?: 0
            val now = getCurrentTimeMillis()

            // Invalidate position cache if stint best lap time changed
            if (prevBestLapTimeMs != stintBestLapTimeMs) {
                // When the best lap changes, the old trace index no longer refers to the same
                // trace, so the stored match is dropped.
                lastMatchedIdxRef[0] = -1
                prevBestLapTimeMs = stintBestLapTimeMs
            }

            // Lap seamless reset & temporary disable checks
            if (prevLapNum != -1 && currentLapNum != prevLapNum || currentLapTimeMs <= 100) {
                // New lap or start of lap re-enables the delta and resets its state
                isDeltaDisabled = false
                zeroSpeedStartMs = -1
                lastMatchedIdxRef[0] = -1
                deltaIntervalSamples.clear()
                // Setting the timer to now restarts the one-second window from the moment of the
                // reset.
                lastDeltaUpdateMs = now
                deltaMs = null
                trendState = 0
                prevDeltaForTrend = null
            }
            prevLapNum = currentLapNum

            // Temporary Disable on Stationary safety
            val carSpeedValue = data?.carSpeed ?: 0f
            // After the null check, data is smart-cast to non-null for the inRace and isPaused
            // reads.
            val isStationaryOrPaused = data == null || !data.inRace || data.isPaused
            // While racing and unpaused, a speed below 0.5 starts the timer. For example, if the
            // car stops at t=0, any frame at t=10000 or later disables the delta. Any frame at or
            // above that speed clears both the timer and the flag.
            if (!isStationaryOrPaused) {
                if (carSpeedValue < 0.5f) {
                    if (zeroSpeedStartMs == -1L) {
                        zeroSpeedStartMs = now
                    } else if (now - zeroSpeedStartMs >= 10000L) { // 10 seconds
                        isDeltaDisabled = true
                    }
                } else {
                    zeroSpeedStartMs = -1L
                    isDeltaDisabled = false
                }
            } else {
                zeroSpeedStartMs = -1L
                // A pause during the race keeps the current disable state
                if (data == null || !data.inRace) {
                    isDeltaDisabled = false
                }
            }

            // Missing data reads as the origin, and a position of exactly zero on all three axes
            // sends the calculation to the distance-based delta.
            val currentX = data?.positionX ?: 0f
            val currentY = data?.positionY ?: 0f
            val currentZ = data?.positionZ ?: 0f
            val currentSpeed = data?.carSpeed ?: 0f

            // --- Calculate stint delta ---
            // Memoized on the inputs that actually change.
            val rawDeltaMs = remember(
                currentLapTimeMs, currentLapDistanceMeters, stintBestTrace,
                stintBestLapTimeMs, hasStintBest, isDeltaDisabled,
                highPrecisionDeltaEnabled,
                currentX, currentY, currentZ, currentLapNum
            ) {
                // The result is null when the delta is disabled, when there is no baseline, or
                // when the lap number is not positive.
                if (isDeltaDisabled || !hasStintBest || currentLapNum <= 0) {
                    null
                } else if (highPrecisionDeltaEnabled && (currentX != 0f || currentY != 0f || currentZ != 0f)) {
                    val hpResult = calculateHighPrecisionStintDelta(
                        currentX = currentX,
                        currentY = currentY,
                        currentZ = currentZ,
                        currentSpeed = currentSpeed,
                        currentLapTimeMs = currentLapTimeMs.toDouble(),
                        stintBestTrace = stintBestTrace,
                        stintBestLapTimeMs = stintBestLapTimeMs,
                        lastMatchedIndex = lastMatchedIdxRef[0],
                        context = hpContext,
                        outResult = hpResultHolder
                    )
                    // A null high-precision result falls back to lap distance. Only a successful
                    // match stores its index for the next frame's search.
                    if (hpResult != null) {
                        lastMatchedIdxRef[0] = hpResult.matchedIndex
                        hpResult.deltaMs
                    } else {
                        calculateLiveStintDelta(currentLapDistanceMeters, currentLapTimeMs, stintBestTrace, stintBestLapTimeMs)
                    }
                } else {
                    calculateLiveStintDelta(currentLapDistanceMeters, currentLapTimeMs, stintBestTrace, stintBestLapTimeMs)
                }
            }

            // --- Buffer samples for the 1Hz stabilized value ---
            if (rawDeltaMs != null && !isDeltaDisabled && hasStintBest && currentLapNum > 0 && abs(rawDeltaMs) < 600000) {
                deltaIntervalSamples.add(rawDeltaMs)
            }
            
            val updateIntervalMs = 1000L

            // The first valid raw value is shown at once instead of waiting a full second.
            if (deltaMs == null && rawDeltaMs != null && !isDeltaDisabled && hasStintBest && currentLapNum > 0) {
                // Initialize immediately on first calculation
                deltaMs = rawDeltaMs
                lastDeltaUpdateMs = now
            } else if (now - lastDeltaUpdateMs >= updateIntervalMs) {
                if (!isDeltaDisabled && hasStintBest) {
                    // The trend compares against the value from the previous one-second update, or
                    // against the value currently shown if none was recorded.
                    val prevDelta = prevDeltaForTrend ?: deltaMs

                    val newDelta = if (highPrecisionDeltaEnabled) {
                        // HIGH PRECISION: Average of the last 5 samples
                        if (deltaIntervalSamples.isNotEmpty()) {
                            // For example, the samples [10, 20, 30, 40, 50, 60] use the last five
                            // and average to 40.
                            val valid = deltaIntervalSamples.takeLast(5)
                            valid.average()
                        } else rawDeltaMs
                    } else {
                        // STABILIZED: Average of all samples, trimming 10% at each end once there are 5 or more
                        if (deltaIntervalSamples.isNotEmpty()) {
                            val samples = deltaIntervalSamples
                            // With 12 samples, count is 1, so the lowest and highest are dropped
                            // and the middle 10 are averaged. With 5 to 9 samples count is 0, and
                            // every sample is averaged.
                            val validSamples = if (samples.size >= 5) {
                                val sorted = samples.sorted()
                                val count = (sorted.size * 0.1).toInt()
                                if (count > 0 && sorted.size > count * 2) sorted.subList(count, sorted.size - count) else sorted
                            } else samples
                            validSamples.average()
                        } else rawDeltaMs
                    }

                    deltaMs = newDelta

                    // Stabilized trend detection: Compare delta values
                    if (newDelta != null && prevDelta != null) {
                        val diff = newDelta - prevDelta
                        // The dead band is 15 ms either way. For example, a previous value of +120
                        // and a new value of +100 give a diff of -20, which yields trend -1.
                        trendState = when {
                            diff < -15 -> -1 // Negative diff = Ahead = Green
                            diff > 15 -> 1   // Positive diff = Behind = Red
                            else -> 0
                        }
                    } else if (newDelta != null && deltaIntervalSamples.size >= 10) {
                        // Initial trend from the first and last buffered samples
                        val startAvg = deltaIntervalSamples.take(5).average()
                        val endAvg = deltaIntervalSamples.takeLast(5).average()
                        val diff = endAvg - startAvg
                        trendState = when {
                            diff < -15 -> -1
                            diff > 15 -> 1
                            else -> 0
                        }
                    }
                    
                    prevDeltaForTrend = newDelta
                    // Clearing the buffer at each update makes the next interval average only its
                    // own samples.
                    deltaIntervalSamples.clear()
                } else {
                    // When the delta is disabled or there is no baseline, the display falls back
                    // to placeholders and the trend to neutral.
                    deltaMs = null
                    deltaIntervalSamples.clear()
                    trendState = 0
                    prevDeltaForTrend = null
                }
                lastDeltaUpdateMs = now
            }

            val currentDelta = deltaMs
            // A delta of exactly zero is neither ahead nor behind, so it takes the blue color and
            // the "±0.000s" text.
            val isAhead = currentDelta != null && currentDelta < 0
            val isBehind = currentDelta != null && currentDelta > 0

            val accentColor = when {
                !hasStintBest -> Color(0xFF94A3B8)   // Gray when zero/awaiting lap 2
                isAhead -> Color(0xFF22C55E)         // Green (ahead of best)
                isBehind -> Color(0xFFEF4444)        // Red (slower than best)
                else -> Color(0xFF38BDF8)            // Blue (equal: delta = +/-0)
            }

            val trendArrow = when {
                !hasStintBest || currentDelta == null -> "—"
                trendState == 1 -> "▼" // Behind (red trend indicator)
                trendState == -1 -> "▲" // Ahead (green trend indicator)
                else -> "="
            }

            val trendColor = when {
                !hasStintBest || currentDelta == null -> Color(0xFF94A3B8)
                trendState == 1 -> Color(0xFFEF4444)
                trendState == -1 -> Color(0xFF22C55E)
                else -> Color(0xFF38BDF8)
            }

            val formattedDelta = when {
                !hasStintBest || currentDelta == null -> "--.--s"
                // The sign is added here, and formatSeconds receives the absolute value in
                // seconds. For example, -1234.0 ms becomes "-1.234s".
                isAhead -> "-" + formatSeconds(abs(currentDelta) / 1000.0) + "s"
                isBehind -> "+" + formatSeconds(abs(currentDelta) / 1000.0) + "s"
                else -> "±0.000s"
            }
            
            // The lap suffix appears only for a positive lap number. For example, a best set on
            // lap 4 appends " (L4)" to the formatted time.
            val formattedStintBest = if (hasStintBest) {
                val lapNumText = if (stintBestLapNumber > 0) " (L$stintBestLapNumber)" else ""
                formatLapTime(stintBestLapTimeMs) + lapNumText
            } else {
                "--:--.---"
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Stint Best Label & Value Header Strip (Static)
                val colors = LocalDashboardColors.current

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.innerSurface)                        .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (isUncMode) "BEST: " else "STINT BEST: ",
                            color = Color(0xFF94A3B8),
                            fontSize = (if (isUncMode) (15 * scale * widthScale) else (12 * scale * widthScale)).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = formattedStintBest,
                            color = if (hasStintBest) Color(0xFFF59E0B) else Color(0xFF64748B), // Vibrant amber
                            fontSize = (if (isUncMode) (16 * scale * widthScale) else (13 * scale * widthScale)).sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                if (!isUncMode) {
                    Spacer(modifier = Modifier.height((4 * scale).dp))
                }

                // 2. Main Responsive Delta Display
                Row(
                    modifier = Modifier.padding(vertical = (if (isUncMode) 4 * scale else 4 * scale).dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // UNC mode fonts also follow the width scale, but never below 0.75 of it
                    val responsiveScale = scale * (widthScale.coerceAtLeast(0.75f))

                    // In normal mode, the arrow and delta sizes ignore widthScale. In UNC mode,
                    // scale 1 with widthScale 0.5 gives responsiveScale 0.75, so the delta text is
                    // 54 sp.
                    val arrowFontSize = if (isUncMode) (68 * responsiveScale).sp else (32 * scale).sp
                    val deltaFontSize = if (isUncMode) (72 * responsiveScale).sp else (36 * scale).sp

                    Text(
                        text = trendArrow,
                        color = trendColor,
                        fontSize = arrowFontSize,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.width((if (isUncMode) 10 * scale else 8 * scale).dp))
                    Text(
                        text = formattedDelta,
                        color = accentColor,
                        fontSize = deltaFontSize,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }

                if (!isUncMode) {
                    Spacer(modifier = Modifier.height((4 * scale).dp))

                    // 3. Status Label Footer (Normal mode only)
                    val statusText = if (!hasStintBest) "AWAITING LAP 2+ BASELINE" else if (isAhead) "FASTER THAN BEST" else if (isBehind) "SLOWER THAN BEST" else "EQUAL TO BEST"
                    // The backgrounds use the accent colors at low alpha and follow the same four
                    // cases as statusText.
                    val statusBgColor = if (!hasStintBest) Color(0x15FFFFFF) else if (isAhead) Color(0x2222C55E) else if (isBehind) Color(0x22EF4444) else Color(0x2238BDF8)

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(statusBgColor)
                            .padding(horizontal = (8 * scale).dp, vertical = (2 * scale).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = statusText,
                            color = accentColor,
                            fontSize = (9 * scale * widthScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * The value is truncated, not rounded: 1.2345 gives "1.234". Milliseconds are padded to three
 * digits, so 1.05 gives "1.050".
 */
private fun formatSeconds(sec: Double): String {
    // Taking the whole-second part with toInt assumes a non-negative input, which the callers
    // supply by passing abs of the delta.
    val s = sec.toInt()
    var ms = ((sec - s) * 1000).toInt()
    // The product can land just below a whole millisecond, so the next one is taken once sec reaches it.
    if ((s * 1000L + ms + 1) / 1000.0 <= sec) ms++
    return "$s.${ms.toString().padStart(3, '0')}"
}
