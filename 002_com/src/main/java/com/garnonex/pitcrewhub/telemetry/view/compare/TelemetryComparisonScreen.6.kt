package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getDisplayPatchVersion
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

/**
 * Header for a two-lap comparison. The title reads only lap1's track name, so lap2's track is
 * never shown here.
 */
@Composable
private fun ComparisonLapHeader(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity
) {
    Column {
        Text(
            text = "Compare Laps: ${lap1.trackName}",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null uploader falls back to "Driver 1" or "Driver 2", so each label still says
            // which lap it belongs to.
            val name1 = lap1.uploaderName ?: "Driver 1"
            // Lap 1 is drawn in blue and lap 2 in orange, so each lap keeps its own colour.
            Text(
                text = "Lap 1 ($name1 • v${lap1.getDisplayPatchVersion()}): ${lap1.lapTimeMillis.formatLapTime()}",
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "  •  ",
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            val name2 = lap2.uploaderName ?: "Driver 2"
            Text(
                text = "Lap 2 ($name2 • v${lap2.getDisplayPatchVersion()}): ${lap2.lapTimeMillis.formatLapTime()}",
                color = Color(0xFFF97316),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
