package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup

// No-op default callbacks for the race event card's lap and stint-group events.

private fun onLapSelected(lap: SavedLapEntity) {

}
/**
 * Default filter that accepts every lap, so nothing is hidden unless the caller supplies its own
 * predicate.
 */
private fun includeLap(lap: SavedLapEntity): Boolean {
    return true
}
private fun onLapDetail(lap: SavedLapEntity) {

}
private fun onLapCompare(lap: SavedLapEntity) {

}
private fun onGroupSelected(group: SavedStintGroup) {

}
private fun onGroupDetail(group: SavedStintGroup) {

}
private fun onGroupCompare(group: SavedStintGroup) {

}
private fun onGroupSetChanged(group: SavedStintGroup, set: Set<Int>) {

}
private fun onRaceEntityChanged(entity: SavedRaceEntity, list: List<SavedLapEntity>) {

}

@Composable
private fun PositionBadge(race: SavedRaceEntity, posBadgeColor: Color) {
    // The position is shown behind a "P" prefix, so a finishPosition of 3 reads "P3".
    Text(
        text = "P${race.finishPosition}",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = posBadgeColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Shares its padding, spacing and sizes with RaceVideoButton. Change both together so the two
 * buttons stay aligned side by side.
 */
@Composable
private fun QualiVideoButton(qualiColor: Color) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The icon takes the caller's tint while the label below stays white, so only the icon
        // shows the session colour.
        Icon(
            imageVector = Icons.Default.PlayCircleOutline,
            contentDescription = "Watch Qualifying Replay",
            modifier = Modifier.size(14.dp),
            tint = qualiColor
        )
        Text(
            text = "Quali Video",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun RaceVideoButton(badgeColor: Color) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The contentDescription is what screen readers announce for this icon.
        Icon(
            imageVector = Icons.Default.PlayCircleOutline,
            contentDescription = "Watch Race Replay",
            modifier = Modifier.size(14.dp),
            tint = badgeColor
        )
        Text(
            text = "Race Video",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
