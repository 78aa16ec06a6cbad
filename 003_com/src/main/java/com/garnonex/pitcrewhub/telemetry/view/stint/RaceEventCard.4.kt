package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup

// Parts of the race event card: the pit-out and pit-in labels, the tire badge,
// and the row holding the stint's comment and edit icon.

@Composable
private fun pitLabel(text: String, color: Color) {
    // Shared by both pit labels, so only their text and color differ.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun pitOutLabel(pitOutSuffix: String, firstLapNum: Int) {
    // An empty suffix drops the parentheses entirely. Lap 12 with suffix "A" reads "PIT OUT L12
    // (A)"; with no suffix it reads "PIT OUT L12".
    val label = if (pitOutSuffix.isNotEmpty()) "PIT OUT L$firstLapNum ($pitOutSuffix)" else "PIT OUT L$firstLapNum"
    pitLabel(label, Color(0xFF10B981))
}

@Composable
private fun pitInLabel(pitInSuffix: String, lastLapNum: Int) {
    val label = if (pitInSuffix.isNotEmpty()) "PIT IN L$lastLapNum ($pitInSuffix)" else "PIT IN L$lastLapNum"
    pitLabel(label, Color(0xFFF59E0B))
}

@Composable
private fun tireBadge(tire: TireCompound?) {
    // A null compound shows the "+ Tire" prompt in white, because there is no compound to supply a
    // badge color.
    val text = tire?.code ?: "+ Tire"
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = tire?.badgeTextColor ?: Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * hasComment is taken from the caller, not derived from stint.comment, so the caller must keep the
 * two consistent.
 */
@Composable
private fun stintNotesRow(hasComment: Boolean, stint: SavedStintGroup, roleBadgeText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all width left over, keeping the edit icon pinned at the right
        // end.
        Text(
            text = if (hasComment) "💬 ${stint.comment}" else "💬 Add comment / notes for $roleBadgeText...",
            modifier = Modifier.weight(1f),
            color = if (hasComment) Color.LightGray.copy(alpha = 0.9f) else Color.Gray,
            fontSize = 11.sp,
            fontStyle = FontStyle.Italic
        )
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit Stint Notes",
            modifier = Modifier.size(12.dp),
            tint = Color(0xFF38BDF8).copy(alpha = 0.7f)
        )
    }
}
