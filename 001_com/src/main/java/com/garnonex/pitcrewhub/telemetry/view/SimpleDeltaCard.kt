/*
 * Draws a live delta card that compares the current lap with the stint's best lap trace through
 * calculateLiveStintDelta, and adds a trend arrow worked out by a background voting loop.
 * Remembered composition state tracks lap changes, a stationary timer that can switch the delta
 * off, and the last value shown, which is refreshed at most once a second. A LaunchedEffect reads
 * the newest raw delta every 200 ms through rememberUpdatedState, so the loop sees fresh values
 * without restarting. Colour, arrow and status text all follow from the sign of the shown delta,
 * and formatSeconds renders its size to three decimals.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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

@Composable
fun SimpleDeltaCard(
    modifier: Modifier = Modifier,
    currentLapTimeMs: Int,
    currentLapDistanceMeters: Float = 0f,
    stintBestTrace: List<LapDistancePoint> = emptyList(),
    stintBestLapTimeMs: Int,
    stintBestLapNumber: Int = 0,
    data: GTData? = null
) {
    DashboardCard(
        modifier = modifier,
        title = "Simple Delta"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The height scale is height divided by 180 dp, clamped to 0.4–5.0, so a 270 dp card
            // gives 1.5. The width scale caps at 1.0, so a 140 dp wide card gives 0.5. The width
            // scale only shrinks the small label texts, never the arrow or the delta.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            val widthScale = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

            // A best time of zero or below, or Int.MAX_VALUE, counts as having no baseline.
            val hasStintBest = stintBestLapTimeMs > 0 && stintBestLapTimeMs != Int.MAX_VALUE

            // Disable the delta once the car has been stationary for 10 seconds during a race
            var zeroSpeedStartMs by remember { androidx.compose.runtime.mutableStateOf(-1L) }
            var isDeltaDisabled by remember { androidx.compose.runtime.mutableStateOf(false) }
            var prevLapNum by remember { androidx.compose.runtime.mutableStateOf(-1) }

            val currentLapNum = data?.currentLap?.toInt() ?: 0
            // A new lap clears the stationary state. The first composition, where prevLapNum is
            // still -1, is not counted as a change. A lap timer at 100 ms or less also counts as a
            // fresh lap.
            if ((prevLapNum != -1 && currentLapNum != prevLapNum) || (currentLapTimeMs <= 100)) {
                isDeltaDisabled = false
                zeroSpeedStartMs = -1L
            }
            prevLapNum = currentLapNum

            val speed = data?.carSpeed ?: 0.0f
            val now = getCurrentTimeMillis()
            // The timer only advances when this composition runs again, so the 10 s check depends
            // on new data arriving. Outside a running race the timer is cleared, but a disabled
            // delta stays disabled until the car moves or a lap change resets it.
            if (data != null && data.inRace && !data.isPaused) {
                if (speed < 0.5f) {
                    if (zeroSpeedStartMs == -1L) {
                        zeroSpeedStartMs = now
                    } else if (now - zeroSpeedStartMs >= 10000L) {
                        isDeltaDisabled = true
                    }
                } else {
                    zeroSpeedStartMs = -1L
                    isDeltaDisabled = false
                }
            } else {
                zeroSpeedStartMs = -1L
            }

            // The value is only recomputed when one of these keys changes. A disabled delta always
            // yields null, whatever the trace holds.
            val rawDeltaMs = remember(currentLapTimeMs, currentLapDistanceMeters, stintBestTrace, stintBestLapTimeMs, hasStintBest, isDeltaDisabled) {
                if (isDeltaDisabled) null
                else calculateLiveStintDelta(
                    currentLapDistanceM = currentLapDistanceMeters,
                    currentLapTimeMs = currentLapTimeMs,
                    stintBestTrace = stintBestTrace,
                    stintBestLapTimeMs = stintBestLapTimeMs
                )
            }

            var lastDeltaUpdateMs by remember { androidx.compose.runtime.mutableStateOf(0L) }
            var deltaMs by remember { androidx.compose.runtime.mutableStateOf<Double?>(null) }

            // This throttles the shown delta to one update per second. A null raw value goes
            // through at once, so the card blanks without waiting.
            if (now - lastDeltaUpdateMs >= 1000L || rawDeltaMs == null) {
                deltaMs = rawDeltaMs
                lastDeltaUpdateMs = now
            }

            // The long-running loop below reads this holder, so it always sees the latest raw
            // delta without being keyed on it.
            val rawDeltaMsState = androidx.compose.runtime.rememberUpdatedState(rawDeltaMs)

            // Sliding trend analyzer with voting
            var trendState by remember { androidx.compose.runtime.mutableStateOf(0) } // -1: up (faster), 1: down (slower), 0: equal

            // The effect restarts, dropping any collected samples, only when the disabled flag or
            // the best time changes. With no baseline, or while disabled, the trend is forced to
            // equal and no loop runs.
            LaunchedEffect(isDeltaDisabled, stintBestLapTimeMs) {
                if (isDeltaDisabled || stintBestLapTimeMs <= 0) {
                    trendState = 0
                } else {
                    var newestDelta: Double? = rawDeltaMsState.value
                    val samples = mutableListOf<Int>()
                    while (true) {
                        // Each tick compares two consecutive raw deltas in milliseconds. For
                        // example, 120.0 then 123.5 gives +3.5, which votes slower. Moves of 1 ms
                        // or less vote equal. Jumps of 10 s or more, and any null read, also vote
                        // equal.
                        kotlinx.coroutines.delay(200)
                        val nextDelta = rawDeltaMsState.value

                        if (newestDelta != null && nextDelta != null) {
                            val instVel = (nextDelta - newestDelta)
                            if (kotlin.math.abs(instVel) < 10000) {
                                val change = when {
                                    instVel > 1.0 -> 1 // Slower (++ delta)
                                    instVel < -1.0 -> -1 // Faster (-- delta)
                                    else -> 0
                                }
                                samples.add(change)
                            } else {
                                samples.add(0)
                            }
                        } else {
                            samples.add(0)
                        }

                        newestDelta = nextDelta

                        // Ten samples make about two seconds of votes. Because the when checks
                        // countUp first, a tie for the top count goes to faster, then to slower.
                        // Equal wins only when it strictly leads: up 4, down 2, equal 4 gives -1.
                        if (samples.size >= 10) {
                            val countUp = samples.count { it == -1 }   // Faster is -1
                            val countDown = samples.count { it == 1 }  // Slower is 1
                            val countEqual = samples.count { it == 0 } // Equal is 0

                            val maxCount = maxOf(countUp, countDown, countEqual)
                            trendState = when (maxCount) {
                                countUp -> -1 // Faster: -- delta, green, ▲
                                countDown -> 1 // Slower: ++ delta, red, ▼
                                else -> 0 // Equal: ==, blue, =
                            }
                            samples.clear()
                        }
                    }
                }
            }

            // The current rendered delta
            val resolvedDeltaMs: Double? = deltaMs

            // Calculate Delta Color
            val isFaster = resolvedDeltaMs != null && resolvedDeltaMs < 0
            val isSlower = resolvedDeltaMs != null && resolvedDeltaMs > 0
            // No baseline forces grey before the sign is checked. A null or exactly zero shown
            // delta falls through to blue.
            val deltaColor = when {
                !hasStintBest -> Color(0xFF94A3B8)
                isFaster -> Color(0xFF22C55E)
                isSlower -> Color(0xFFEF4444)
                else -> Color(0xFF38BDF8)
            }

            // A dash replaces the arrow whenever there is no baseline or no shown delta, whatever
            // the trend loop last decided.
            val trendArrow = if (hasStintBest && resolvedDeltaMs != null) {
                if (trendState == 1) "▼" // Slower
                else if (trendState == -1) "▲" // Faster
                else "="
            } else "—"

            val arrowColor = if (hasStintBest && resolvedDeltaMs != null) {
                if (trendState == 1) Color(0xFFEF4444)
                else if (trendState == -1) Color(0xFF22C55E)
                else Color(0xFF38BDF8)
            } else Color(0xFF94A3B8)

            // The sign is chosen here and only the magnitude is formatted. For example, -1234.5678
            // ms becomes 1.2345678 s, which renders as "-1.234s". Exactly zero renders as ±0.000s.
            val formattedDelta = if (!hasStintBest || resolvedDeltaMs == null) {
                "--.--s"
            } else {
                val absMs = kotlin.math.abs(resolvedDeltaMs)
                val totalSec = absMs / 1000.0
                if (isFaster) {
                    "-" + formatSeconds(totalSec) + "s"
                } else if (isSlower) {
                    "+" + formatSeconds(totalSec) + "s"
                } else {
                    "\u00B10.000s"
                }
            }

            val formattedStintBest = if (!hasStintBest) {
                "--:--.---"
            } else {
                // The lap tag is appended only for a positive lap number, so the default of 0
                // shows the bare time.
                val baseTime = formatLapTime(stintBestLapTimeMs)
                if (stintBestLapNumber > 0) "$baseTime (L$stintBestLapNumber)" else baseTime
            }


            // Render the dashboard panel scale vertically to fill available space
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top: STINT BEST Box
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF0F172A))
                        .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Text(
                            text = "STINT BEST: ",
                            color = Color(0xFF94A3B8),
                            fontSize = (12 * scale * widthScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = formattedStintBest,
                            color = if (hasStintBest) Color(0xFFF59E0B) else Color(0xFF64748B),
                            fontSize = (13 * scale * widthScale).sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // Spacing and padding use the height scale only, so gaps grow with tall cards even
                // when the width is narrow.
                Spacer(modifier = Modifier.height((4 * scale).dp))

                // Middle: Directional Arrow & Delta Value
                Row(
                    modifier = Modifier.padding(vertical = (4 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Trend arrow
                    Text(
                        text = trendArrow,
                        color = arrowColor,
                        fontSize = (32 * scale).sp,
                        fontWeight = FontWeight.Black
                    )
                    // The arrow and the delta take their colours from separate sources. The arrow
                    // shows the two-second trend, while the number shows the current sign, so the
                    // two can disagree.
                    Spacer(modifier = Modifier.width((8 * scale).dp))
                    Text(
                        text = formattedDelta,
                        color = deltaColor,
                        fontSize = (36 * scale).sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height((4 * scale).dp))

                // These cases follow the same order as the delta colour, so the status text and
                // its colour always agree.
                val statusText = when {
                    !hasStintBest -> "AWAITING LAP 2+ BASELINE"
                    isFaster -> "FASTER THAN BEST"
                    isSlower -> "SLOWER THAN BEST"
                    else -> "EQUAL TO BEST"
                }

                // The tinted backgrounds reuse the delta hues at low alpha, and the no-baseline
                // case uses a faint white instead.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (!hasStintBest) Color(0x15FFFFFF)
                            else if (isFaster) Color(0x2222C55E)
                            else if (isSlower) Color(0x22EF4444)
                            else Color(0x2238BDF8)
                        )
                        .padding(horizontal = (8 * scale).dp, vertical = (2 * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The status label is sized with both scales, like the stint best row, so it
                    // shrinks on narrow cards.
                    Text(
                        text = statusText,
                        color = deltaColor,
                        fontSize = (9 * scale * widthScale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Digits below one millisecond are dropped after the microsecond rounding, not rounded. For
 * example, 2.05 s becomes 2050000 µs, then s=2 and ms=50, which renders as "2.050". The caller
 * passes a non-negative magnitude and adds the sign itself.
 */
private fun formatSeconds(sec: Double): String {
    // Whole microseconds first, so a whole number of milliseconds keeps its last digit.
    val totalUs = kotlin.math.round(sec * 1_000_000.0).toLong()
    val s = totalUs / 1_000_000
    val ms = ((totalUs / 1000) % 1000).toInt()
    return "$s." + ms.toString().padStart(3, '0')
}
