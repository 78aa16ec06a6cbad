/*
 * Renders a race summary as one full-width Compose row of five label-over-value columns: laps,
 * race time, pit time, average pace and best lap. The caller supplies every figure already
 * computed. This code only formats them with formatLapTime, formatTotalRaceTime and
 * formatPitTimeDuration. It shows a dash for pit time, pace and best lap when those are not
 * positive.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

// Race summary row: laps, race time, pit time, average pace and best lap.
@Composable
internal fun RaceEventCardStats(
    consolidation: RaceConsolidationStats,
    totalRaceTimeMs: Long,
    totalPitTimeMs: Long,
    grossAvgPaceMs: Int,
    netAvgPaceMs: Int,
    bestRaceLapMs: Int
) {
    // SpaceBetween pins the first and last columns to the edges and shares the leftover width
    // evenly between the gaps. Because a Row does not wrap, adding another column shrinks the gaps
    // instead of moving it to a new line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Total Race Laps
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("TOTAL RACE LAPS", color = Color.LightGray.copy(0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // The lap count is shown without any guard, so zero appears as a number rather than a
            // dash.
            Text("${consolidation.totalRaceLaps} Laps", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // Total Race Time
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("TOTAL RACE TIME", color = Color.LightGray.copy(0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // The race time goes to formatTotalRaceTime without a zero check, so whatever an empty
            // race displays comes from that formatter.
            Text(formatTotalRaceTime(totalRaceTimeMs), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // Total Pit Time
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("TOTAL PIT TIME", color = Color.LightGray.copy(0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // Positive pit time gets a "~" prefix and amber colour. Zero or negative shows a dash
            // in the same dim grey as the label.
            Text(
                text = if (totalPitTimeMs > 0) "~${formatPitTimeDuration(totalPitTimeMs)}" else "—",
                color = if (totalPitTimeMs > 0) Color(0xFFF59E0B) else Color.LightGray.copy(0.6f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Avg Lap/Pace Flying (Gross & Net)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("AVG PACE (OVERALL / FLYING)", color = Color.LightGray.copy(0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    text = if (grossAvgPaceMs > 0) formatLapTime(grossAvgPaceMs) else "—",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The flying figure appears only when both the net pace and the pit time are
                // positive. A race with no recorded pit time shows just the overall average.
                if (netAvgPaceMs > 0 && totalPitTimeMs > 0) {
                    Text(
                        text = "/ Flying ${formatLapTime(netAvgPaceMs)}",
                        color = Color(0xFF10B981),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // Best Lap / Fastest
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("BEST RACE LAP", color = Color.LightGray.copy(0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // The value stays amber even when it falls back to a dash, unlike the pit column,
            // which dims its dash.
            Text(
                text = if (bestRaceLapMs > 0) formatLapTime(bestRaceLapMs) else "—",
                color = Color(0xFFF59E0B),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
