/*
 * Renders a track's summary as the body of a card: the long name in bold, then a row of three
 * status markers and the country. The class is itself a composable function with a ColumnScope
 * receiver, so an instance can be passed wherever such a content lambda is expected. Each marker
 * reads one X coordinate of the track and treats exactly 0f as unset.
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

internal class TrackDetailsContent(
    private val track: TrackMetadata
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = track.nameLong,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A value of exactly 0f counts as missing, so ttX = 0f shows "TT: —" in the unset
                // color, while any other value, even a negative one, shows the check.
                Text(
                    text = "TT: " + if (track.ttX != 0f) "✓" else "—",
                    color = if (track.ttX != 0f) Color(0xFF4ADE80) else Color(0xFFF59E0B),
                    fontSize = 11.sp
                )
                // All three markers share one set color, but each has its own unset color.
                Text(
                    text = "Start: " + if (track.startX != 0f) "✓" else "—",
                    color = if (track.startX != 0f) Color(0xFF4ADE80) else Color(0xFFEF4444),
                    fontSize = 11.sp
                )
                Text(
                    text = "Pit: " + if (track.pitstopX != 0f) "✓" else "—",
                    color = if (track.pitstopX != 0f) Color(0xFF4ADE80) else Color(0xFF94A3B8),
                    fontSize = 11.sp
                )
                // The weighted spacer takes the row's leftover width, which pushes the country
                // text to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = track.country,
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }
        }
    }
}
