/*
 * Renders a lap-history card with a live lap timer above up to five recent completed laps, all
 * sized from one scale factor taken from the card's available height. LapHistoryCard measures that
 * height inside BoxWithConstraints and passes the scale to LiveLapTimer and to every lap row.
 * LiveLapTimer splits a time into a minutes-seconds prefix and a tenths digit, drawn by
 * MainTimeDisplay and TenthsDisplay. A lap is highlighted as best only when it is flagged best and
 * is not the first lap of its stint. formatLiveLapTime builds the same minutes:seconds.tenths text
 * as a plain string.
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

@Composable
fun LapHistoryCard(
    modifier: Modifier = Modifier,
    currentLapTime: Int,
    serverLapTime: Int = currentLapTime,
    pastLaps: List<CompletedLapEntry>
) {
    DashboardCard(modifier, "Lap History") {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {

            // Measurement: Calculates scale factor to fill available vertical space
            val baseHeight = 180f
            // maxHeight in dp is divided by 180 and clamped, so 360dp gives 2.0, 90dp gives 0.5,
            // 50dp gives 0.28 raised to 0.4, and anything above 900dp stops at 5.
            val standardScale = (maxHeight.value / baseHeight).coerceIn(0.4f, 5f)
            val scale = standardScale

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Live Timer (Scaled)
                LiveLapTimer(currentLapTime, serverLapTime, scale)

                // The gap scales with the text, so at scale 2 it is 12dp.
                Spacer(Modifier.height((6 * scale).dp))

                // Laps numbered below 1 are never shown, and if none remain the placeholder text
                // replaces the whole list.
                val validPastLaps = pastLaps.filter { it.lapNumber >= 1 }
                if (validPastLaps.isEmpty()) {
                    Text(
                        "No laps recorded yet",
                        color = Color.DarkGray,
                        fontSize = (15 * scale).sp
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy((2 * scale).dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Show completed laps (Newest to Oldest)
                        val newestFirst = validPastLaps.asReversed()
                        // asReversed flips the order of pastLaps, so the last five entries of the
                        // input are shown, last one first.
                        val laps = newestFirst.take(5)

                        laps.forEach { lap ->
                            // STINT-AWARE BEST-LAP CHECK:
                            // Restrict the best-lap highlight to laps >= 2 within the lap's stint,
                            // AND exclude the first lap of that stint.
                            val lapStintIndex = lap.stintIndex
                            // The stint lookup uses the unfiltered pastLaps, so a lap numbered 0
                            // in the same stint can become the stint's lowest number.
                            val stintLaps = pastLaps.filter { it.stintIndex == lapStintIndex }
                            val minStintLap = stintLaps.minByOrNull { it.lapNumber }?.lapNumber ?: 1

                            // Example: a stint holding laps 5, 6 and 7 gives minStintLap 5, so a
                            // flagged lap 5 is drawn plain while a flagged lap 6 gets the amber
                            // style and star; lap 1 is never highlighted.
                            val isBest = lap.isBest && lap.lapNumber >= 2 && lap.lapNumber != minStintLap

                            // SpaceBetween pushes the lap label to the left edge and the time
                            // group to the right.
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Lap ${lap.lapNumber}",
                                    color = if (isBest) Color(0xFFF59E0B) else Color.LightGray,
                                    fontSize = (18 * scale).sp,
                                    fontWeight = if (isBest) FontWeight.Bold else FontWeight.Normal
                                )

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Time-trial laps get a timer icon placed before the star and
                                    // the time.
                                    if (lap.isTimeTrial) {
                                        Icon(
                                            imageVector = Icons.Default.Timer,
                                            contentDescription = "Time Trial",
                                            modifier = Modifier.padding(end = 4.dp).height((16 * scale).dp),
                                            tint = Color.LightGray
                                        )
                                    }
                                    if (isBest) {
                                        Text(
                                            text = "★ ",
                                            color = Color(0xFFF59E0B),
                                            fontSize = (16 * scale).sp
                                        )
                                    }
                                    Text(
                                        text = formatLapTime(lap.lapTimeMillis),
                                        color = if (isBest) Color(0xFFF59E0B) else Color.White,
                                        fontSize = (18 * scale).sp,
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

// Formatter for Minutes:Seconds.Tenths
fun formatLiveLapTime(millis: Int): String {
    // Zero or negative input gives the zero string. Example: 83456 gives minutes 1, remainder
    // 23456, seconds 23, tenths 4, so "01:23.4"; minutes are not capped, so 6000000 gives
    // "100:00.0".
    if (millis <= 0) return "00:00.0"
    val minutes = millis / 60000
    val remainder = millis % 60000
    val seconds = remainder / 1000
    val tenths = (remainder % 1000) / 100

    return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}.${tenths}"
}

@Composable
fun LiveLapTimer(millis: Int, serverMillis: Int = millis, scale: Float) {
    // A non-positive millis shows zeros even when serverMillis is positive.
    if (millis <= 0) {
        // Show 00:00.0 if no data
        Row(verticalAlignment = Alignment.Bottom) {
            MainTimeDisplay("00:00.", scale)
            TenthsDisplay(0, scale)
        }
        return
    }

    // Use server time if available for the minutes and seconds
    val referenceTimeMillis = if (serverMillis > 0) serverMillis else millis

    // Minutes and seconds come from serverMillis when it is positive, otherwise from millis.
    val minutes = referenceTimeMillis / 60000
    val remainder = referenceTimeMillis % 60000
    val seconds = remainder / 1000
    // The tenths digit always comes from millis, so the two sources can mix: millis 61950 with
    // serverMillis 61000 shows "01:01." followed by 9.
    val tenths = (millis % 1000) / 100 // Tenths still from the exact telemetry millis

    val mainTimeStr = "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}."

    // Bottom alignment keeps the tenths digit on the same baseline area as the prefix.
    Row(verticalAlignment = Alignment.Bottom) {
        MainTimeDisplay(mainTimeStr, scale)
        TenthsDisplay(tenths, scale)
    }
}

@Composable
fun MainTimeDisplay(mainTimeStr: String, scale: Float) {
    // The prefix includes the trailing dot, so TenthsDisplay only adds the digit.
    Text(
        text = mainTimeStr,
        color = Color(0xFF38BDF8),
        fontSize = (27 * scale).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun TenthsDisplay(tenths: Int, scale: Float) {
    // The tenths digit uses the same color, size and weight as the prefix, so the two pieces read
    // as one time.
    Text(
        text = "$tenths",
        color = Color(0xFF38BDF8),
        fontSize = (27 * scale).sp,
        fontWeight = FontWeight.Bold
    )
}
