/*
 * Renders a telemetry card that shows the running time gap between the current lap and the stint's
 * best lap, a trend arrow, the last lap's gap and a centred ±5 second bar. On every recomposition
 * the card first resets its remembered state on a new stint best or a new lap, then runs a
 * 10-second stationary check that can hide the delta. Next it gets a raw delta from
 * calculateHighPrecisionStintDelta or, failing that, from calculateLiveStintDelta, and adds it to
 * a per-interval sample list. The displayed value is published immediately once, then replaced at
 * most once per second by an averaged sample value that also sets the trend. All counters live in
 * remembered objects, so the order of these steps within one composition matters.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs

/**
 * A stint best counts only when stintBestLapTimeMs is positive and not Int.MAX_VALUE and the trace
 * has at least two points. When lastStintDeltaMs is non-null, it takes precedence over a gap
 * computed from lastLapTimeMs.
 */
@Composable
fun StintDeltaCard(data: GTData?, currentLapDistanceMeters: Float, stintBestTrace: List<TracePoint>, stintBestLapTimeMs: Int, currentLapTimeMs: Int, highPrecisionDeltaEnabled: Boolean, lastLapTimeMs: Int, stintBestLapNumber: Int, lastStintDeltaMs: Double?, showTutorial: Boolean, onTutorialDone: () -> Unit, modifier: Modifier = Modifier, styleOverride: DashboardCardStyle? = null) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Content scales with the available card height
        val scale = (maxHeight.value / 180f).coerceIn(0.40f, 5.0f)
        // When this is false, every readout below falls back to grey placeholders and the delta is
        // never computed.
        val hasStintBest = stintBestLapTimeMs > 0 && stintBestLapTimeMs != Int.MAX_VALUE && stintBestTrace.size >= 2

        // 10-second stationary tracker
        var idleStartMs by remember { mutableStateOf(-1L) }
        // Sticky flag: once set by the idle check, it stays set until the car moves, the lap
        // changes, the lap timer restarts or the session leaves the race.
        var isDeltaDisabled by remember { mutableStateOf(false) }
        // -1 means no lap seen yet, so the first composition is not treated as a lap transition.
        var prevLapNum by remember { mutableStateOf(-1) }
        var prevBestLapMs by remember { mutableStateOf(-1) }
        // A one-element array, not snapshot state, so writing the matched index inside the
        // rawDelta computation does not schedule a recomposition; -1 means no previous match.
        val lastDeltaMatchIdx = remember { intArrayOf(-1) }

        // Both objects are created once and passed to every calculateHighPrecisionStintDelta call,
        // so whatever that call keeps in them carries over between frames.
        val deltaContext = remember { HighPrecisionDeltaContext() }
        val deltaResult = remember { HighPrecisionDeltaResult() }
        // Raw deltas gathered since the last 1 Hz publish; cleared on every publish and on every
        // lap reset.
        val deltaSamplesThisInterval = remember { mutableListOf<Double>() }

        // Rolling values: stable, smooth values displayed at 1Hz
        val deltaRolling = remember { mutableStateOf<Double?>(null) }
        // Time of the last publish, which starts the 1-second wait for the next one.
        val lastDeltaUpdateMs = remember { mutableStateOf(0L) }
        val deltaTrend = remember { mutableStateOf(0) } // -1 = gaining (good), 1 = losing (bad), 0 = stable
        // The previously published value, used as the baseline when the next publish decides the
        // trend.
        val lastEvaluatedDeltaMs = remember { mutableStateOf<Double?>(null) }

        // With no data, the lap is 0, and any lap at or below 0 suppresses the delta.
        val curLap = data?.currentLap?.toInt() ?: 0
        val currentTime = getCurrentTimeMillis()

        // Reset delta match cursor when the stint best changes
        if (prevBestLapMs != stintBestLapTimeMs) {
            // A different best lap means a different trace, so the old matched index no longer
            // points into it and is dropped.
            lastDeltaMatchIdx[0] = -1
            prevBestLapMs = stintBestLapTimeMs
        }

        // Reset tracking state on lap transition or lap start (reset to zero-line delta)
        if ((prevLapNum != -1 && curLap != prevLapNum) || currentLapTimeMs <= 100) {
            isDeltaDisabled = false
            idleStartMs = -1L
            lastDeltaMatchIdx[0] = -1
            deltaSamplesThisInterval.clear()
            // Restarting the publish clock here stops a stale interval from publishing averaged
            // samples right after the reset.
            lastDeltaUpdateMs.value = currentTime
            deltaRolling.value = null
            deltaTrend.value = 0
            lastEvaluatedDeltaMs.value = null
        }
        // Stored after the comparison so the next composition compares against this lap.
        prevLapNum = curLap

        // Sticky 10s stationary hide logic
        val speed = data?.carSpeed ?: 0f
        // Idle timing runs only while racing and unpaused. For example, stopping at time T records
        // T, and the first composition at T + 10,000 ms or later hides the delta.
        if (data != null && data.inRace && !data.isPaused) {
            if (speed < 0.5f) {
                if (idleStartMs == -1L) {
                    idleStartMs = currentTime
                } else if (currentTime - idleStartMs >= 10_000L) {
                    isDeltaDisabled = true
                }
            } else {
                // Resumed movement or sped up, break the idle sequence and resume calculation
                idleStartMs = -1L
                isDeltaDisabled = false
            }
        } else {
            // When paused, the idle timer restarts but the hidden flag is kept. Leaving the race,
            // or losing data, also clears the flag.
            idleStartMs = -1L
            if (data == null || !data.inRace) {
                isDeltaDisabled = false
            }
        }

        val liveDistance = currentLapDistanceMeters
        val liveLapTime = currentLapTimeMs
        val px = data?.positionX ?: 0f
        val py = data?.positionY ?: 0f
        val pz = data?.positionZ ?: 0f
        val speedForDelta = data?.carSpeed ?: 0f

        // True means the delta is suppressed.
        val activeDelta = isDeltaDisabled

        // Recomputed whenever any key changes, which with live telemetry is nearly every frame.
        // The result is null while the delta is suppressed, there is no stint best or the lap is 0
        // or lower.
        val rawDelta = remember(liveLapTime, liveDistance, stintBestTrace, stintBestLapTimeMs, hasStintBest, activeDelta, highPrecisionDeltaEnabled, px, py, pz, curLap) {
            if (activeDelta || !hasStintBest || curLap <= 0) {
                null
            } else if (highPrecisionDeltaEnabled && (px != 0f || py != 0f || pz != 0f)) {
                val result = calculateHighPrecisionStintDelta(
                    px, py, pz, speedForDelta, liveLapTime, stintBestTrace, stintBestLapTimeMs,
                    lastDeltaMatchIdx[0], deltaContext, deltaResult
                )
                if (result != null) {
                    // The matched index becomes the starting hint for the next call. A null result
                    // falls through to the distance-based calculation.
                    lastDeltaMatchIdx[0] = result.matchedIndex
                    result.deltaMs
                } else {
                    calculateLiveStintDelta(liveDistance, liveLapTime, stintBestTrace, stintBestLapTimeMs)
                }
            } else {
                calculateLiveStintDelta(liveDistance, liveLapTime, stintBestTrace, stintBestLapTimeMs)
            }
        }

        // Collect plausible samples (under 10 minutes) for the current update interval
        if (rawDelta != null && !activeDelta && hasStintBest && curLap > 0 && abs(rawDelta) < 600_000.0) {
            deltaSamplesThisInterval.add(rawDelta)
        }

        // Shared 1-second update interval
        val updateIntervalMs = 1000L

        // Show the first delta right away, then refresh the averaged value at 1Hz
        if (deltaRolling.value == null && rawDelta != null && !activeDelta && hasStintBest && curLap > 0) {
            deltaRolling.value = rawDelta
            lastDeltaUpdateMs.value = currentTime
        } else if (currentTime - lastDeltaUpdateMs.value >= updateIntervalMs) {
            if (!activeDelta && hasStintBest) {
                // The baseline is the last averaged value or, before the first average, the value
                // shown immediately.
                val prevRendered = lastEvaluatedDeltaMs.value ?: deltaRolling.value
                val displayDelta = if (highPrecisionDeltaEnabled) {
                    // High-precision mode: average of the latest five samples
                    if (deltaSamplesThisInterval.isNotEmpty()) {
                        // Only the newest five samples count. For example, samples 100, 110, 120,
                        // 130, 140, 150, 160 average 130 to 160, which gives 145.
                        deltaSamplesThisInterval.takeLast(5).average()
                    } else {
                        // With no collected samples, the current raw delta is shown as is, and it
                        // may be null.
                        rawDelta
                    }
                } else {
                    // Smooth mode: trims the outer 10% of samples before averaging
                    if (deltaSamplesThisInterval.isNotEmpty()) {
                        // For example, 25 samples give trimAmount 2, so the two lowest and two
                        // highest are dropped and 21 are averaged. With 5 to 9 samples, trimAmount
                        // is 0 and all of them are averaged. Under 5 samples, they are averaged
                        // untrimmed.
                        val validSamples = if (deltaSamplesThisInterval.size >= 5) {
                            val sorted = deltaSamplesThisInterval.sorted()
                            val trimAmount = (sorted.size * 0.1).toInt()
                            if (trimAmount > 0 && sorted.size > trimAmount * 2) {
                                sorted.subList(trimAmount, sorted.size - trimAmount)
                            } else sorted
                        } else deltaSamplesThisInterval
                        validSamples.average()
                    } else {
                        rawDelta
                    }
                }
                deltaRolling.value = displayDelta

                // For example, a previous value of +200 ms and a new one of +180 ms give a
                // difference of −20, which is below −15, so the trend is −1 (gaining). Differences
                // within ±15 ms count as stable.
                if (displayDelta != null && prevRendered != null) {
                    val diff = displayDelta - prevRendered
                    deltaTrend.value = if (diff < -15.0) -1 else if (diff > 15.0) 1 else 0
                } else if (displayDelta != null && deltaSamplesThisInterval.size >= 10) {
                    val early = deltaSamplesThisInterval.take(5).average()
                    val late = deltaSamplesThisInterval.takeLast(5).average()
                    val diff = late - early
                    deltaTrend.value = if (diff < -15.0) -1 else if (diff > 15.0) 1 else 0
                }
                lastEvaluatedDeltaMs.value = displayDelta

                deltaSamplesThisInterval.clear()
            } else {
                // While suppressed or without a stint best, the display, samples, trend and
                // baseline are all cleared.
                deltaRolling.value = null
                deltaSamplesThisInterval.clear()
                deltaTrend.value = 0
                lastEvaluatedDeltaMs.value = null
            }
            // The clock restarts after every elapsed interval, whichever branch ran.
            lastDeltaUpdateMs.value = currentTime
        }

        // Calculate last stint lap time delta fallback
        val lastDiff = remember(lastStintDeltaMs, lastLapTimeMs, stintBestLapTimeMs, hasStintBest) {
            if (lastStintDeltaMs != null) {
                lastStintDeltaMs
            } else if (hasStintBest && lastLapTimeMs > 0) {
                (lastLapTimeMs - stintBestLapTimeMs).toDouble()
            } else null
        }

        // Displayed stint delta
        val currentDeltaMs = deltaRolling.value
        // Exactly 0 is neither ahead nor behind, so it is shown as ±0.000s in blue.
        val isAhead = currentDeltaMs != null && currentDeltaMs < 0
        val isBehind = currentDeltaMs != null && currentDeltaMs > 0

        val deltaColor = when {
            !hasStintBest -> Color(0xFF94A3B8)
            isAhead -> Color(0xFF22C55E)
            isBehind -> Color(0xFFEF4444)
            else -> Color(0xFF38BDF8)
        }

        // Trend arrow compares the displayed delta with the previous update
        val trendArrow = if (!hasStintBest || currentDeltaMs == null) "\u2014" else when (deltaTrend.value) {
            -1 -> "\u25b2" // Gaining time
            1 -> "\u25bc" // Losing time
            else -> "="
        }

        val trendColor = when {
            !hasStintBest || currentDeltaMs == null -> Color(0xFF94A3B8)
            deltaTrend.value == -1 -> Color(0xFF22C55E) // Gaining (ahead trend)
            deltaTrend.value == 1 -> Color(0xFFEF4444) // Losing (behind trend)
            else -> Color(0xFF38BDF8)
        }

        // The sign comes from isAhead or isBehind, and the magnitude is formatted in seconds. For
        // example, −1,234 ms becomes a "-" prefix followed by the formatted 1.234.
        val formattedDiff = if (!hasStintBest || currentDeltaMs == null) "--.--s" else {
            val secsAbs = abs(currentDeltaMs) / 1000.0
            when {
                isAhead -> "-${formatSeconds(secsAbs)}s"
                isBehind -> "+${formatSeconds(secsAbs)}s"
                else -> "\u00b10.000s"
            }
        }

        // The lap number is appended only when it is positive.
        val stintBestLabel = "BEST: " + (if (hasStintBest) {
            "${formatLapTime(stintBestLapTimeMs)}" + (if (stintBestLapNumber > 0) " (L${stintBestLapNumber})" else "")
        } else "N/A")

        // Last completed stint lap delta
        val lastLapDiffLabel = "LAST \u0394: " + (if (!hasStintBest || lastDiff == null) {
            "--"
        } else {
            val secs = abs(lastDiff) / 1000.0
            when {
                lastDiff < 0 -> "-${formatSeconds(secs)}s"
                lastDiff > 0 -> "+${formatSeconds(secs)}s"
                else -> "0.000s"
            }
        })

        val lastLapColor = when {
            !hasStintBest || lastDiff == null -> Color(0xFFCBD5E1)
            lastDiff > 0 -> Color(0xFFEF4444)
            lastDiff < 0 -> Color(0xFF22C55E)
            else -> Color(0xFF38BDF8)
        }

        // Width-based scale shrinks the header text in narrow layouts
        val widthScale = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

        // UNC mode centres the column, hides the header and the guide labels, and enlarges the
        // arrow, the number and the bar.
        val uncStyleLocal = LocalUncMode.current

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = if (uncStyleLocal) Arrangement.Center else Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Summary header row (hidden in UNC mode)
            if (!uncStyleLocal) {
                val headerStyle = LocalDashboardColors.current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(headerStyle.innerSurface)
                        .padding(horizontal = (6 * scale).dp, vertical = (3 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy((4 * scale).dp, Alignment.CenterHorizontally)
                ) {
                    // Both header texts get weight 1f, so they split the row equally. Their font
                    // sizes combine the height and width scales.
                    AutoSizeText(
                        text = stintBestLabel,
                        color = if (hasStintBest) Color(0xFFF59E0B) else Color(0xFF64748B),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        fontSize = (22 * scale * widthScale).sp,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
                    AutoSizeText(
                        text = lastLapDiffLabel,
                        color = lastLapColor,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        fontSize = (30 * scale * widthScale).sp,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height((4 * scale).dp))
            }

            // UNC mode keeps the large text within the container, but never shrinks it below 75% of width scale
            val uncScale = scale * widthScale.coerceAtLeast(0.75f)

            // Giant center trend arrow + very large numeric delta (fastest readability)
            Row(
                modifier = Modifier.padding(vertical = if (uncStyleLocal) (4 * scale).dp else (2 * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = trendArrow,
                    color = trendColor,
                    fontWeight = FontWeight.Black,
                    fontSize = if (uncStyleLocal) (64 * uncScale).sp else (24 * scale).sp
                )
                Spacer(modifier = Modifier.width(if (uncStyleLocal) (10 * scale).dp else (6 * scale).dp))
                Text(
                    text = formattedDiff,
                    color = deltaColor,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    fontSize = if (uncStyleLocal) (72 * uncScale).sp else (28 * scale).sp
                )
            }
            Spacer(modifier = Modifier.height(if (uncStyleLocal) (8 * scale).dp else (4 * scale).dp))

            // Delta bar (fixed -5.0s to +5.0s)
            // Memoized so the Canvas draw lambda is only rebuilt when the value changes
            val deltaSeconds = remember(currentDeltaMs) {
                (currentDeltaMs?.let { (it / 1000.0).toFloat() } ?: 0f).coerceIn(-5f, 5f)
            }
            val barStyle = LocalDashboardColors.current
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (uncStyleLocal) 0.98f else 1.0f)
                    .height(if (uncStyleLocal) (22 * scale).dp else (14 * scale).dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(barStyle.innerSurface)
                    .border(0.5.dp, barStyle.innerBorder, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    val pad = 1.dp.toPx()
                    val innerW = w - pad * 2f
                    val center = w / 2f
                    val halfRange = innerW / 2f

                    val maxBarSec = 5f
                    val clampedSec = deltaSeconds.coerceIn(-maxBarSec, maxBarSec)
                    // For example, an inner width of 200 px and −2.5 s give −50 px, so the fill
                    // runs from 50 px left of centre to the centre.
                    val barWidth = (clampedSec / maxBarSec) * halfRange

                    val left: Float
                    val right: Float
                    // A zero delta takes the behind branch with zero width, so nothing is filled.
                    if (clampedSec < 0f) {
                        // Ahead: fill left from center
                        left = center + barWidth
                        right = center
                    } else {
                        // Behind: fill right from center
                        left = center
                        right = center + barWidth
                    }

                    // The rectangle is inset by one dp on the top and bottom, so the fill stays
                    // inside the border.
                    val barRect = androidx.compose.ui.geometry.Rect(
                        offset = androidx.compose.ui.geometry.Offset(left, pad),
                        size = androidx.compose.ui.geometry.Size(right - left, h - pad * 2f)
                    )

                    val barColor = if (clampedSec < 0f) Color(0xFF22C55E) else Color(0xFFEF4444)
                    drawRect(color = barColor, topLeft = barRect.topLeft, size = barRect.size)

                    // Center vertical line
                    drawLine(
                        color = Color(0xFF94A3B8),
                        start = androidx.compose.ui.geometry.Offset(center, 0f),
                        end = androidx.compose.ui.geometry.Offset(center, h),
                        strokeWidth = 2f
                    )
                }
            }

            // Compact delta guide labels (hidden in UNC mode)
            if (!uncStyleLocal) {
                Spacer(modifier = Modifier.height(3 * scale.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The labels match the bar's fixed range, where a full fill to either end
                    // means 5 seconds or more.
                    Text(
                        text = "-5.0s (Ahead)",
                        color = Color(0xFF22C55E),
                        fontSize = (8 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "0.0",
                        color = Color(0xFF94A3B8),
                        fontSize = (8 * scale).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "+5.0s (Behind)",
                        color = Color(0xFFEF4444),
                        fontSize = (8 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    } // end BoxWithConstraints
}
