/*
 * Renders a dashboard card with a running lap clock above up to five recent completed laps, and
 * decides which laps are highlighted as a best lap. LapHistoryCard derives one scale factor from
 * its available height and passes it to LiveLapTimer. LiveLapTimer splits the clock into a
 * minutes-and-seconds part and a tenths digit, each drawn by its own text composable. Each listed
 * lap is checked with isLapEligibleForStintBest and its time is formatted with formatLapTime.
 * formatLiveLapTime builds the same clock text as a single string.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns false at the first filter that fails and true only when every filter passes. The car and
 * track filters are skipped when either side lacks a value, meaning a car id of 0 or less or a
 * blank track id. For example, a current car of 7 and a lap car of 0 passes the car check. A blank
 * current track id falls back to a case-insensitive name comparison, which still passes when the
 * lap has no name.
 */
fun isLapEligibleForStintBest(
    lap: CompletedLapEntry,
    currentTrackId: String? = null,
    currentTrackName: String? = null,
    currentCarId: Int = 0,
    isTimeTrialMode: Boolean? = null
): Boolean {
    // Laps under 10000 ms are rejected before any other check runs.
    if (lap.lapTimeMillis < 10000) return false
    // Lap 1, out-laps and laps not marked clean are never eligible.
    if (lap.lapNumber < 2 || lap.isOutLap || !lap.isCleanCompletedLap) return false

    if (currentCarId > 0 && lap.carId > 0 && lap.carId != currentCarId) return false

    // Track ids are compared only when both sides have one; otherwise the track names are
    // compared.
    if (!currentTrackId.isNullOrBlank() && !lap.trackId.isNullOrBlank()) {
        if (lap.trackId != currentTrackId) return false
    } else if (!currentTrackName.isNullOrBlank()) {
        if (!lap.trackName.isNullOrBlank() && !lap.trackName.equals(currentTrackName, ignoreCase = true)) {
            return false
        }
    }

    // A null mode skips both checks. In time-trial mode, laps that record fuel use are also
    // excluded.
    if (isTimeTrialMode != null) {
        if (lap.isTimeTrial != isTimeTrialMode) return false
        if (isTimeTrialMode && lap.hasFuelConsumption) return false
    }

    return true
}

@Composable
fun LapHistoryCard(
    modifier: Modifier = Modifier,
    currentLapTime: Int,
    serverLapTime: Int = currentLapTime,
    pastLaps: List<CompletedLapEntry>
) {
    DashboardCard(
        modifier = modifier,
        title = "Lap History"
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(vertical = 0.dp), contentAlignment = Alignment.Center) {
            val h = maxHeight
            // The scale grows linearly with the available height and is clamped to 0.4..5. For
            // example, 360 dp gives 2.0, and 36 dp gives 0.2, which is clamped to 0.4. The font
            // sizes, spacer and row spacing below multiply by it, while the fixed paddings do not.
            val magnificationScale = (h.value / 180f).coerceIn(0.4f, 5f)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // serverLapTime defaults to currentLapTime, so when no server value is passed,
                // both parts of the clock come from the local time.
                LiveLapTimer(millis = currentLapTime, serverMillis = serverLapTime, scale = magnificationScale)

                Spacer(modifier = Modifier.height((6 * magnificationScale).dp))

                // Entries with a lap number of 0 or below are dropped before both the empty check
                // and the five-lap window.
                val validPastLaps = pastLaps.filter { it.lapNumber >= 1 }

                if (validPastLaps.isEmpty()) {
                    Text(
                        text = "No laps recorded yet",
                        color = Color.DarkGray,
                        fontSize = (15 * magnificationScale).sp
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy((2 * magnificationScale).dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // reversed to show the latest laps first
                        val lapsToShow = validPastLaps.asReversed().take(5)

                        // Because only the lap is passed, the eligibility check uses its defaults.
                        // Only the time, lap-number, out-lap and clean checks apply; the car,
                        // track and mode filters are skipped.
                        lapsToShow.forEach { entry ->
                            // Highlight only server "best" laps that also pass the stint-best eligibility check.
                            val displayLapAsBest = entry.isBest && isLapEligibleForStintBest(entry)

                            // A best lap gets the same highlight color on its label, its time and
                            // its star.
                            val lapColor = if (displayLapAsBest) Color(0xFFF59E0B) else Color.LightGray
                            val timeColor = if (displayLapAsBest) Color(0xFFF59E0B) else Color.White
                            val fontWeight = if (displayLapAsBest) FontWeight.Bold else FontWeight.Normal

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Lap ${entry.lapNumber}",
                                    color = lapColor,
                                    fontSize = (18 * magnificationScale).sp,
                                    fontWeight = fontWeight
                                )

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The timer icon appears for any time-trial lap, whether or
                                    // not it is a best lap.
                                    if (entry.isTimeTrial) {
                                        Icon(
                                            imageVector = Icons.Default.Timer,
                                            contentDescription = "Time Trial",
                                            modifier = Modifier
                                                .padding(end = 4.dp)
                                                .height((16 * magnificationScale).dp),
                                            tint = Color.LightGray
                                        )
                                    }

                                    if (displayLapAsBest) {
                                        Text(
                                            text = "★ ",
                                            color = Color(0xFFF59E0B),
                                            fontSize = (16 * magnificationScale).sp
                                        )
                                    }

                                    Text(
                                        text = formatLapTime(entry.lapTimeMillis),
                                        color = timeColor,
                                        fontSize = (18 * magnificationScale).sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a clock string with minutes and seconds zero-padded to two digits and a single tenths
 * digit; for example, 83456 ms gives "01:23.4". Zero or negative input gives "00:00.0". Minutes
 * are not capped, so one hour shows as "60:00.0".
 */
fun formatLiveLapTime(millis: Int): String {
    if (millis <= 0) return "00:00.0"
    val mins = millis / 60000
    val secs = (millis % 60000) / 1000
    val tenths = (millis % 1000) / 100
    return "${mins.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}.${tenths}"
}

/**
 * Split-rendering Lap Timer: minutes and seconds come from the server time when it is positive,
 * the tenths digit always comes from the local lap time.
 */
@Composable
fun LiveLapTimer(millis: Int, serverMillis: Int = millis, scale: Float) {
    // A non-positive local time shows zero even when the server time is positive.
    if (millis <= 0) {
        Row(verticalAlignment = Alignment.Bottom) {
            MainTimeDisplay(mainTimeStr = "00:00.", scale = scale)
            TenthsDisplay(tenths = 0, scale = scale)
        }
        return
    }

    // For example, millis 83456 and serverMillis 83900 show "01:23." from the server time and a
    // tenths digit of 4 from the local time.
    val displayMs = if (serverMillis > 0) serverMillis else millis
    val mins = displayMs / 60000
    val secs = (displayMs % 60000) / 1000
    val tenths = (millis % 1000) / 100

    val mainTimeStr = "${mins.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}."

    Row(verticalAlignment = Alignment.Bottom) {
        MainTimeDisplay(mainTimeStr = mainTimeStr, scale = scale)
        TenthsDisplay(tenths = tenths, scale = scale)
    }
}

/**
 * Draws the minutes-and-seconds prefix, including its trailing dot, at 27 sp times the scale.
 */
@Composable
fun MainTimeDisplay(mainTimeStr: String, scale: Float) {
    Text(
        text = mainTimeStr,
        color = Color(0xFF38BDF8),
        fontSize = (27 * scale).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws the tenths digit with the same color, size and weight as the prefix, so the two read as
 * one time in the bottom-aligned row.
 */
@Composable
fun TenthsDisplay(tenths: Int, scale: Float) {
    Text(
        text = "$tenths",
        color = Color(0xFF38BDF8),
        fontSize = (27 * scale).sp,
        fontWeight = FontWeight.Bold
    )
}
