/*
 * Renders a dashboard card showing the live time gap between the current lap and the stint's best
 * lap, with a trend arrow and a status box. On each recomposition it resets per-lap state when the
 * lap changes and tracks whether the car has been stationary in a race. It then computes a raw
 * delta, from position through calculateHighPrecisionStintDelta or from lap distance through
 * calculateLiveStintDelta, and buffers the raw values. About once a second the buffer is reduced
 * to the displayed delta, which is compared with the previous one to set the trend. Remembered
 * state carries between recompositions, so the order of reset, stationary check, sampling and
 * update steps matters.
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
 * Inputs are read afresh on each recomposition. When data is null, the lap number, speed and
 * position fall back to 0, and a lap number of 0 keeps the delta null. stintBestLapNumber only
 * adds an "(Ln)" suffix when it is positive.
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
        title = "Simple Delta",
        modifier = modifier
    ) {
        // BoxWithConstraints supplies the maxHeight and maxWidth that drive every font and padding
        // size below.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(start = 6.dp, end = 6.dp, top = 2.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // UncMode is a compact layout: larger delta text, a shorter "BEST:" label, and no
            // spacers or status box.
            val isUncMode = LocalUncMode.current
            // Scale text with the available height
            val heightScale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            // Width scale relative to a 280dp reference width
            val widthScale = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)
            // Sizes follow height only; widthScale multiplies just the label fonts and, floored at
            // 0.75, the big UncMode glyphs. For example, a 90dp height gives scale 0.5 and a 600dp
            // height gives 3.33.
            val scale = heightScale

            // A usable baseline needs a positive best time other than Int.MAX_VALUE and at least
            // two trace points; otherwise every display falls back to placeholders.
            val hasStintBest = stintBestLapTimeMs > 0 && stintBestLapTimeMs != Int.MAX_VALUE && stintBestTrace.size >= 2

            // Tracker to auto-disable delta if parked
            var zeroSpeedStartMs by remember { mutableStateOf(-1L) }
            // Set once the car has stayed below the speed threshold for 10 s in an unpaused race;
            // it forces the raw delta to null.
            var isDeltaDisabled by remember { mutableStateOf(false) }
            // -1 marks the first composition, so the first frame never counts as a lap change.
            var prevLapNum by remember { mutableStateOf(-1) }
            
            // A one-element array is a mutable holder that does not trigger recomposition; it
            // carries the last matched trace index into the next high-precision call.
            val lastMatchedIdxRef = remember { IntArray(1) { -1 } }
            // Remembered so the same context and result instances are handed to every
            // high-precision call made by this card.
            val hpContext = remember { HighPrecisionDeltaContext() }
            val hpResultHolder = remember { HighPrecisionDeltaResult() }
            
            // A plain list rather than state, so adding samples does not itself recompose; it
            // holds the raw deltas gathered since the last 1 Hz update.
            val deltaIntervalSamples = remember { mutableListOf<Double>() }
            // The displayed delta in milliseconds; null shows "--.--s" and a dash glyph.
            var deltaMs by remember { mutableStateOf<Double?>(null) }
            var lastDeltaUpdateMs by remember { mutableStateOf(0L) }
            // -1 means gaining time, 1 losing time, 0 stable.
            var trendState by remember { mutableStateOf(0) }
            // The delta from the previous 1 Hz update, used as the baseline for the next trend
            // comparison.
            var prevDeltaForTrend by remember { mutableStateOf<Double?>(null) }

            val currentLapNum = data?.currentLap?.toInt() ?: 0
            val now = com.garnonex.pitcrewhub.getCurrentTimeMillis()

            // Reset state on lap reset or lap completion
            if ((prevLapNum != -1 && currentLapNum != prevLapNum) || currentLapTimeMs <= 100) {
                // The reset runs when the lap number changes after the first frame, or on every
                // frame while the lap timer is at or below 100 ms. Setting lastDeltaUpdateMs to
                // now restarts the one-second window.
                zeroSpeedStartMs = -1L
                isDeltaDisabled = false
                lastMatchedIdxRef[0] = -1
                deltaIntervalSamples.clear()
                deltaMs = null
                lastDeltaUpdateMs = now
                trendState = 0
                prevDeltaForTrend = null
            }
            // Must follow the comparison above; otherwise a lap change would never be seen.
            prevLapNum = currentLapNum

            // Automatically disable delta if car is stationary (speed ~ 0) for 10+ seconds
            val speed = data?.carSpeed ?: 0f
            // The stationary timer runs only in an unpaused race. Speed here is data.carSpeed,
            // which is also passed on as speedKph.
            if (data?.inRace == true && !data.isPaused) {
                if (speed < 0.5f) {
                    if (zeroSpeedStartMs == -1L) {
                        // For example, a stop first seen at now = 5000 records 5000; at 15000 the
                        // 10 s limit is reached and the delta is disabled.
                        zeroSpeedStartMs = now
                    } else if ((now - zeroSpeedStartMs) >= 10_000L) {
                        isDeltaDisabled = true
                    }
                } else {
                    zeroSpeedStartMs = -1L
                    isDeltaDisabled = false
                }
            } else {
                // Pausing clears the timer but keeps the disabled flag; only leaving the race
                // clears the flag here.
                zeroSpeedStartMs = -1L
                if (data?.inRace != true) {
                    isDeltaDisabled = false
                }
            }

            // Calculate raw delta on every recomposition
            val rawDeltaMs = remember(
                currentLapTimeMs, currentLapDistanceMeters, stintBestTrace, stintBestLapTimeMs, 
                hasStintBest, isDeltaDisabled, highPrecisionDeltaEnabled,
                data?.positionX ?: 0f, data?.positionY ?: 0f, data?.positionZ ?: 0f, currentLapNum
            ) {
                // The enclosing remember is keyed on every input read inside it, so this block
                // reruns only when one of them changes and otherwise returns the cached value. A
                // disabled delta, a missing baseline or a lap number of 0 or less yields null.
                if (isDeltaDisabled || !hasStintBest || currentLapNum <= 0) {
                    null
                } else {
                    val px = data?.positionX ?: 0f
                    val py = data?.positionY ?: 0f
                    val pz = data?.positionZ ?: 0f

                    // A position of exactly (0, 0, 0) is treated as no position data, so the
                    // distance-based method is used instead.
                    if (highPrecisionDeltaEnabled && (px != 0f || py != 0f || pz != 0f)) {
                        val hpResult = calculateHighPrecisionStintDelta(
                            px = px, py = py, pz = pz, speedKph = data?.carSpeed ?: 0f,
                            currentLapTimeMs = currentLapTimeMs,
                            stintBestTrace = stintBestTrace,
                            stintBestLapTimeMs = stintBestLapTimeMs,
                            lastMatchedIdx = lastMatchedIdxRef[0],
                            ctx = hpContext,
                            out = hpResultHolder
                        )
                        if (hpResult != null) {
                            // Storing the match lets the next call resume from this index; the lap
                            // reset sets it back to -1.
                            lastMatchedIdxRef[0] = hpResult.matchedIndex
                            hpResult.deltaMs.toDouble()
                        } else {
                            // Reached when the high-precision call returns null, so a delta is
                            // still produced from lap distance.
                            calculateLiveStintDelta(
                                currentLapDistanceMeters = currentLapDistanceMeters,
                                currentLapTimeMs = currentLapTimeMs,
                                stintBestTrace = stintBestTrace,
                                stintBestLapTimeMs = stintBestLapTimeMs
                            )
                        }
                    } else {
                        calculateLiveStintDelta(
                            currentLapDistanceMeters = currentLapDistanceMeters,
                            currentLapTimeMs = currentLapTimeMs,
                            stintBestTrace = stintBestTrace,
                            stintBestLapTimeMs = stintBestLapTimeMs
                        )
                    }
                }
            }

            // Add raw samples to the collection
            if (rawDeltaMs != null && !isDeltaDisabled && hasStintBest && currentLapNum > 0 && abs(rawDeltaMs) < 10 * 60 * 1000.0) {
                // Raw values of 10 minutes (600000 ms) or more in magnitude are left out of the
                // sample buffer.
                deltaIntervalSamples.add(rawDeltaMs)
            }

            // Update interval displayed at 1 Hz (1000ms)
            val updateIntervalMs = 1000L
            // The first value of a lap, or after a reset, is shown at once instead of waiting up
            // to one second.
            if (deltaMs == null && rawDeltaMs != null && !isDeltaDisabled && hasStintBest && currentLapNum > 0) {
                // Fast-force update for the first value of a new lap or when dashboard first turns on
                deltaMs = rawDeltaMs
                lastDeltaUpdateMs = now
            } else if (now - lastDeltaUpdateMs >= updateIntervalMs) {
                // While disabled or without a baseline, each one-second tick blanks the display
                // and the trend.
                if (isDeltaDisabled || !hasStintBest) {
                    deltaMs = null
                    deltaIntervalSamples.clear()
                    trendState = 0
                    prevDeltaForTrend = null
                } else {
                    // Get previous delta to determine trend
                    val oldDeltaMs = prevDeltaForTrend ?: deltaMs

                    // Calculate new moving average delta for the last second
                    val newDeltaMs: Double? = if (highPrecisionDeltaEnabled) {
                        if (deltaIntervalSamples.isNotEmpty()) {
                            // For example, samples 10, 20, 30, 40, 50, 60 keep the last five, 20
                            // to 60, which average to 40.
                            val samples = deltaIntervalSamples.takeLast(5) // Use the last few samples
                            samples.average()
                        } else {
                            // This may be null, which leaves the display blank until a value
                            // arrives.
                            rawDeltaMs // Instant fallback
                        }
                    } else {
                        if (deltaIntervalSamples.isNotEmpty()) {
                            // Trimmed mean: with five or more samples, 10% (rounded down) is
                            // dropped from each end. With 12 samples the trim is 1, so the minimum
                            // and maximum are dropped and the other 10 are averaged. With 5 to 9
                            // samples the trim is 0 and all sorted values are averaged.
                            val sortedSamples = if (deltaIntervalSamples.size >= 5) {
                                val sorted = deltaIntervalSamples.sorted()
                                val trim = (sorted.size * 0.1).toInt()
                                if (trim > 0 && sorted.size > trim * 2) {
                                    sorted.subList(trim, sorted.size - trim)
                                } else {
                                    sorted
                                }
                            } else {
                                deltaIntervalSamples
                            }
                            sortedSamples.average()
                        } else {
                            rawDeltaMs
                        }
                    }

                    // Assigned before the trend check, which compares it with oldDeltaMs as
                    // captured earlier.
                    deltaMs = newDeltaMs

                    // Determine trend state based on change since last update or local trendline
                    if (newDeltaMs != null && oldDeltaMs != null) {
                        // For example, an old delta of 250 and a new one of 230 give diff -20,
                        // below -15, so the trend is -1 (gaining).
                        val diff = newDeltaMs - oldDeltaMs
                        // Use a 15ms threshold to prevent jittery arrow logic
                        trendState = when {
                            diff < -15.0 -> -1 // Getting faster (green up arrow)
                            diff > 15.0 -> 1   // Getting slower (red down arrow)
                            else -> 0           // Remaining relatively stable
                        }
                    } else if (newDeltaMs != null && deltaIntervalSamples.size >= 10) {
                        // Compare first 5 samples to last 5 samples in current samples to get trend
                        val firstAvg = deltaIntervalSamples.take(5).average()
                        // Used only when there is no earlier delta: the first five buffered
                        // samples are compared with the last five, which needs at least 10
                        // samples. Otherwise the trend keeps its previous value.
                        val lastAvg = deltaIntervalSamples.takeLast(5).average()
                        val diff = lastAvg - firstAvg
                        trendState = when {
                            diff < -15.0 -> -1
                            diff > 15.0 -> 1
                            else -> 0
                        }
                    }

                    // Keeps this update's value, or null, as the baseline for the next tick's
                    // trend comparison.
                    prevDeltaForTrend = newDeltaMs

                    // Reset samples ready for next second
                    deltaIntervalSamples.clear()
                }
                // Advances on both branches, so ticks stay about one second apart even while the
                // delta is disabled.
                lastDeltaUpdateMs = now
            }

            val finalDeltaMs = deltaMs

            // UI color and trend setup
            val isGoodDelta = finalDeltaMs != null && finalDeltaMs < 0.0
            // A delta of exactly 0.0 is neither good nor bad and falls through to the neutral
            // cases.
            val isBadDelta = finalDeltaMs != null && finalDeltaMs > 0.0

            // Gray means no baseline; otherwise green for ahead, red for behind, blue for exactly
            // level.
            val primaryColor = when {
                !hasStintBest -> Color(0xFF94A3B8)
                isGoodDelta -> Color(0xFF22C55E) // Green
                isBadDelta -> Color(0xFFEF4444)  // Red
                else -> Color(0xFF38BDF8)        // Neutral
            }

            val trendGlyph = when {
                !hasStintBest || finalDeltaMs == null -> "—"
                // The glyph follows trendState, not the sign of the delta, so a red arrow can
                // appear beside a green negative delta.
                trendState == 1 -> "▼" // Getting slower, arrow pointing down to red
                trendState == -1 -> "▲" // Getting faster, arrow pointing up to green
                else -> "="             // Neutral trend
            }

            val trendColor = when {
                !hasStintBest || finalDeltaMs == null -> Color(0xFF94A3B8)
                trendState == 1 -> Color(0xFFEF4444) // Red arrow pointing down
                trendState == -1 -> Color(0xFF22C55E) // Green arrow pointing up
                else -> Color(0xFF38BDF8)
            }

            val prefix = when {
                !hasStintBest || finalDeltaMs == null -> "--.--s"
                // The sign is added here and formatSeconds only formats the magnitude; -1234.0 ms
                // becomes "-1.234s".
                isGoodDelta -> "-${formatSeconds(abs(finalDeltaMs) / 1000.0)}s"
                isBadDelta -> "+${formatSeconds(abs(finalDeltaMs) / 1000.0)}s"
                else -> "±0.000s"
            }

            // Shows the best lap time, with the lap number only when one greater than 0 was given.
            val bestDisplay = if (hasStintBest) {
                "${formatLapTime(stintBestLapTimeMs)}${if (stintBestLapNumber > 0) " (L$stintBestLapNumber)" else ""}"
            } else {
                "--:--.---"
            }

            // Main Column stacked
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── TOP PANEL (STINT BEST / FASTEST TIME) ──
                val colors = LocalDashboardColors.current
                // Top panel holding the best-lap label and time; its padding follows the height
                // scale.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.innerSurface)
                        .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The shorter label in UncMode leaves room for its larger fonts.
                        val label = if (isUncMode) "BEST: " else "STINT BEST: "
                        Text(
                            text = label,
                            color = Color(0xFF94A3B8),
                            fontSize = (if (isUncMode) 15 * scale * widthScale else 12 * scale * widthScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = bestDisplay,
                            color = if (hasStintBest) Color(0xFFF59E0B) else Color(0xFF64748B),
                            fontSize = (if (isUncMode) 16 * scale * widthScale else 13 * scale * widthScale).sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                if (!isUncMode) Spacer(modifier = Modifier.height((4 * scale).dp))

                // ── CENTER TRENDING DELTA INDICATOR ──
                Row(
                    modifier = Modifier.padding(vertical = (if (isUncMode) 4 * scale else 4 * scale).dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In UncMode, widthScale is floored at 0.75, so narrow cards shrink the glyph
                    // by at most a quarter.
                    Text(
                        text = trendGlyph,
                        color = trendColor,
                        fontSize = if (isUncMode) (68 * scale * widthScale.coerceAtLeast(0.75f)).sp else (32 * scale).sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.width((if (isUncMode) 10 * scale else 8 * scale).dp))
                    Text(
                        text = prefix,
                        color = primaryColor,
                        fontSize = if (isUncMode) (72 * scale * widthScale.coerceAtLeast(0.75f)).sp else (36 * scale).sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // The status box and its spacer exist only outside UncMode.
                if (!isUncMode) {
                    Spacer(modifier = Modifier.height((4 * scale).dp))

                    // ── INSIGHT STATUS BOX ──
                    val statusText = when {
                        // The status wording follows the same precedence as primaryColor: no
                        // baseline first, then good, then bad.
                        !hasStintBest -> "AWAITING LAP 2+ BASELINE"
                        isGoodDelta -> "FASTER THAN BEST"
                        isBadDelta -> "SLOWER THAN BEST"
                        else -> "EQUAL TO BEST"
                    }
                    val statusBg = when {
                        !hasStintBest -> Color(0x15FFFFFF)
                        isGoodDelta -> Color(0x2222C55E)
                        isBadDelta -> Color(0x22EF4444)
                        else -> Color(0x2238BDF8)
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(statusBg)
                            .padding(horizontal = (8 * scale).dp, vertical = (2 * scale).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The status text reuses primaryColor, so it matches the delta colour.
                        Text(
                            text = statusText,
                            color = primaryColor,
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
 * Formats a non-negative number of seconds as whole seconds plus three zero-padded millisecond
 * digits; 0.05 gives "0.050".
 */
private fun formatSeconds(sec: Double): String {
    val whole = sec.toInt()
    var ms = ((sec - whole.toDouble()) * 1000).toInt()
    // Truncating the fractional part can land one millisecond low through floating-point error. If
    // adding one millisecond still does not exceed sec, ms is raised by one. For example, 0.5
    // gives 500, and 0.501 exceeds 0.5, so it stays 500.
    if ((whole * 1000L + ms + 1) / 1000.0 <= sec) ms++
    val msStr = ms.toString().padStart(3, '0')
    return "$whole.$msStr"
}
