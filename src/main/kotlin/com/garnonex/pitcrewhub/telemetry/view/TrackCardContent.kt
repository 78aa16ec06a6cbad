/*
 * Renders a track card's text: the long track name in bold, then one row of waypoint indicators
 * followed by the country. Each indicator checks only that waypoint's x-coordinate and treats
 * exactly 0f as unset. A set waypoint shows a check mark in a color shared by all three
 * indicators, and an unset one shows a dash in a color of its own.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

@Composable
fun ColumnScope.TrackCardContent(track: TrackMetadata) {
    Column(modifier = Modifier.padding(10.dp)) {
        Text(
            track.nameLong,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        // Waypoint availability indicators
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // For example, ttX = 0f gives "TT: —", while any nonzero value, including a negative
            // one, gives "TT: ✓"; Start and Pit follow the same rule.
            Text(
                "TT: ${if (track.ttX != 0f) "✓" else "—"}",
                color = if (track.ttX != 0f) Color(0xFF4ADE80) else Color(0xFFF59E0B),
                fontSize = 11.sp,
            )
            Text(
                "Start: ${if (track.startX != 0f) "✓" else "—"}",
                color = if (track.startX != 0f) Color(0xFF4ADE80) else Color(0xFFEF4444),
                fontSize = 11.sp,
            )
            Text(
                "Pit: ${if (track.pitstopX != 0f) "✓" else "—"}",
                color = if (track.pitstopX != 0f) Color(0xFF4ADE80) else Color(0xFF94A3B8),
                fontSize = 11.sp,
            )
            // The weighted spacer takes the row's leftover width, which pushes the country text to
            // the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                track.country,
                color = Color.Gray,
                fontSize = 11.sp,
            )
        }
    }
}
