package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getDisplayPatchVersion
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

// Draws the header of the lap comparison: the track title line and the two
// driver lines for the compared laps.
@Composable
private fun lapComparisonHeader(lap1: SavedLapEntity, lap2: SavedLapEntity) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title reads only lap1's track name; lap2's trackName is never shown here.
        Text(
            text = "Compare Laps: ${lap1.trackName}",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null uploader name falls back to a position label, so the header can still tell
            // the two laps apart.
            val uploaderName1 = lap1.uploaderName ?: "Driver 1"
            // Lap 1 is drawn in light blue and lap 2 in orange, keeping the two laps visually
            // separate.
            Text(
                text = "Lap 1 ($uploaderName1 • v${getDisplayPatchVersion(lap1)}): ${formatLapTime(lap1.lapTimeMillis)}",
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Gray separator between the two lap lines, at the same size and weight as its
            // neighbours.
            Text(
                text = "  •  ",
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            val uploaderName2 = lap2.uploaderName ?: "Driver 2"
            Text(
                text = "Lap 2 ($uploaderName2 • v${getDisplayPatchVersion(lap2)}): ${formatLapTime(lap2.lapTimeMillis)}",
                color = Color(0xFFF97316),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
