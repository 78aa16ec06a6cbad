/*
 * Chooses a lap-time and distance-trace reference for a live stint delta, and shows the current
 * lap's difference from a best time as a colored card. resolveStintDeltaReference tries its
 * sources in a fixed order: the fastest eligible past lap of the current stint, the live stint
 * best, the session best when persisting across pits, and finally the game-reported best lap. If
 * none of these qualifies, it returns a zeroed reference. StintDeltaCard works only from the reference its
 * caller has already resolved: it shows the signed difference at the current distance and reports
 * taps on its Σ button through a callback, never holding the mode itself.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.roundToInt

/**
 * Resolve the stint delta reference.
 */
fun resolveStintDeltaReference(
    pastLaps: List<CompletedLapEntry>,
    currentStintIndex: Int,
    isTimeTrialMode: Boolean,
    stintBestTime: Int,
    stintBestTrace: List<LapDistancePoint>,
    persistDeltaAcrossPits: Boolean = false,
    sessionBestTime: Int = Int.MAX_VALUE,
    sessionBestTrace: List<LapDistancePoint> = emptyList(),
    currentLap: Int = 0,
    udpBestLap: Int = 0,
    currentTrackId: String? = null,
    currentTrackName: String? = null,
    currentCarId: Int = 0
): StintDeltaReference {
    // Find the best valid lap for the current stint from history.
    val validPastLaps = pastLaps.filter {
        // Eligibility also depends on track, car and mode through isLapEligibleForStintBest, and
        // laps from other stints never count here.
        it.stintIndex == currentStintIndex && isLapEligibleForStintBest(it, currentTrackId, currentTrackName, currentCarId, isTimeTrialMode)
    }
    // Ties keep the first lap in list order, and an empty list yields null, which sends control on
    // to the fallbacks.
    val bestEntry = validPastLaps.minByOrNull { it.lapTimeMillis }

    // If we found a past lap with valid timing data, use it as the primary reference.
    if (bestEntry != null && bestEntry.lapTimeMillis > 0) {
        // Use the past lap's own trace if populated, otherwise fall back to stintBestTrace.
        val trace = when {
            // A trace needs at least two points to interpolate between. A one-point lap trace
            // falls through to the live stintBestTrace, and if neither qualifies the reference
            // keeps its time but carries an empty trace.
            bestEntry.lapTrace.size >= 2 -> bestEntry.lapTrace
            stintBestTrace.size >= 2 -> stintBestTrace
            else -> emptyList()
        }
        return StintDeltaReference(bestEntry.lapTimeMillis, bestEntry.lapNumber, trace)
    }

    // Time Trial mode: use the live-tracked stintBestTime directly.
    if (isTimeTrialMode) {
        // Int.MAX_VALUE marks an unset best. No trace is required here, so a time-only reference
        // can come back. Time trial returns before any session or game fallback is tried.
        return if (stintBestTime > 0 && stintBestTime != Int.MAX_VALUE) {
            StintDeltaReference(stintBestTime, 0, stintBestTrace)
        } else {
            StintDeltaReference(0, 0, emptyList())
        }
    }

    // No usable past lap: fall back to the live-tracked stintBestTime when its trace is usable.
    if (stintBestTime > 0 && stintBestTime != Int.MAX_VALUE && stintBestTrace.size >= 2) {
        // A lap number is recovered only when a past lap has exactly this time; otherwise it is 0.
        val lapNumber = validPastLaps.firstOrNull { it.lapTimeMillis == stintBestTime }?.lapNumber ?: 0
        return StintDeltaReference(stintBestTime, lapNumber, stintBestTrace)
    }

    // Session best fallback: when "persist across pits" is ON, use the best lap across
    // the entire session as the delta reference.
    if (persistDeltaAcrossPits && sessionBestTime > 0 && sessionBestTime != Int.MAX_VALUE && sessionBestTrace.size >= 2) {
        // Stints are ignored and the mode flag is forced to false, so every session lap is judged
        // as outside time trial.
        val validSessionLaps = pastLaps.filter {
            isLapEligibleForStintBest(it, currentTrackId, currentTrackName, currentCarId, false)
        }
        val lapNumber = validSessionLaps.firstOrNull { it.lapTimeMillis == sessionBestTime }?.lapNumber ?: 0
        return StintDeltaReference(sessionBestTime, lapNumber, sessionBestTrace)
    }

    // UDP best-lap fallback: build the reference from the game's best lap and the live trace.
    if (!persistDeltaAcrossPits && validPastLaps.isEmpty() && currentLap > 2 && udpBestLap > 0 && stintBestTrace.size >= 2) {
        return StintDeltaReference(udpBestLap, 0, stintBestTrace)
    }

    // A zero time with an empty trace tells callers there is no reference.
    return StintDeltaReference(0, 0, emptyList())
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
    onTimeTrialModeChanged: ((Boolean) -> Unit)? = null,
    highPrecisionDeltaEnabled: Boolean = true
) {
    DashboardCard(
        modifier = modifier,
        title = "Stint Delta",
        headerActions = {
            val context = LocalContext.current
            val isPro = com.garnonex.pitcrewhub.utils.ProManager.isPro(context)

            // "Σ" toggle — switches between normal stint delta and cumulative mode.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (isTimeTrialMode && isPro) GT7Theme.ChartPurple.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
                    .border(1.dp, if (isTimeTrialMode && isPro) GT7Theme.ChartPurple else GT7Theme.BorderDefault, RoundedCornerShape(11.dp))
                    .clickable {
                        // With a null callback the button does nothing. The new mode only shows
                        // after the caller passes a changed isTimeTrialMode back in. A click
                        // toggles without the pro check, but the purple highlight needs both
                        // flags.
                        if (onTimeTrialModeChanged != null) {
                            onTimeTrialModeChanged(!isTimeTrialMode)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Σ",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isTimeTrialMode && isPro) GT7Theme.ChartPurple else GT7Theme.TextSecondary
                )
            }
        }
    ) {
        // Positive means slower: the lap time so far against the best lap's time at the same
        // distance, read from its trace. Without a usable reference the delta is 0.
        val deltaMs = calculateLiveStintDelta(currentLapDistanceMeters, currentLapTimeMs, stintBestTrace, stintBestLapTimeMs)?.roundToInt() ?: 0
        // Negating a negative delta hands formatMsTime a non-negative value, and the sign is added
        // separately.
        val deltaText = if (deltaMs >= 0) "+${formatMsTime(deltaMs)}" else "-${formatMsTime(-deltaMs)}"

        // An exact zero stays neutral rather than counting as faster or slower.
        val textColor = when {
            deltaMs < 0 -> GT7Theme.ChartPositive  // Green: faster
            deltaMs > 0 -> GT7Theme.ChartNegative  // Red: slower
            else -> GT7Theme.TextPrimary           // White: neutral
        }

        Text(
            text = deltaText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = textColor
        )
    }
}

/**
 * Splits whole seconds from the fraction, truncating rather than rounding, and pads the
 * milliseconds to three digits. For example, 83.5 gives 83 and 500, so "83.500", and 5.0123 gives
 * "5.012".
 */
private fun Double.formatSeconds(): String {
    val sec = this.toInt()
    var ms = ((this - sec) * 1000).toInt()
    if ((sec * 1000L + ms + 1) / 1000.0 <= this) ms++
    return "$sec.${ms.toString().padStart(3, '0')}"
}
