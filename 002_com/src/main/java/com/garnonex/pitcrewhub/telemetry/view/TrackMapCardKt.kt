/*
 * Shows a tappable summary of a track inside an animated visibility scope, using two shared
 * states: tapping anywhere on it sets a boolean that opens the layout picker, and a nullable
 * selected track only decides whether the manual tag appears.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

// Callback that takes a string and does nothing.
private val noOpStringHandler: (String) -> Unit = { }

// Animated summary block under the track picker: a clickable track name row that
// opens the layout picker, with an optional manual tag, and a line of country,
// corner count and length.
@Composable
private fun AnimatedVisibilityScope.TrackSummary(
    showLayoutPicker: MutableState<Boolean>,
    displayTrack: TrackMetadata,
    userSelectedTrack: MutableState<TrackMetadata?>
) {
    // Track name and arrow use the primary colour; the detail line uses the secondary one.
    val primaryColor = Color(0xFF38BDF8)
    val secondaryColor = Color(0xFF94A3B8)

    // Because clickable comes before padding, the padding is inside the tap area. A tap only sets
    // the flag to true, and nothing here sets it back.
    Column(
        modifier = Modifier
            .clickable { showLayoutPicker.value = true }
            .padding(start = 4.dp, end = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${displayTrack.nameLong} ▼",
                color = primaryColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // Only checks for null, so the tag shows even if the chosen track differs from
            // displayTrack.
            if (userSelectedTrack.value != null) {
                Spacer(modifier = Modifier.width(4.dp))
                Text("(Manual)", color = Color(0xFFFBBF24), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        // A fractional length is cut off, not rounded: 5412.9 shows as 5412m.
        Text(
            text = "${displayTrack.country} • ${displayTrack.cornerCount} Turns • ${displayTrack.lengthMeters.toInt()}m",
            color = secondaryColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
