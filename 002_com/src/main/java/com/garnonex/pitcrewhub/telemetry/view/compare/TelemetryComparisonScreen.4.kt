package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.isMobilePlatform

// Layout menu content: cards that can still be added (up to the platform limit), then the active cards.
@Composable
private fun ColumnScope.comparisonCardMenu(
    allPossibleComparisonCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    showLayoutMenu: MutableState<Boolean>
) {
    // Headers are disabled items, so they cannot be clicked.
    DropdownMenuItem(text = { Text("Add Graphs (drag to reorder)", color = Color.Cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }, onClick = {}, enabled = false)

    // Mobile allows 4 cards and other platforms allow 6.
    val maxCards = if (isMobilePlatform()) 4 else 6
    // Active cards are left out, so the same card type cannot be added twice.
    val availableToAdd = allPossibleComparisonCards.filter { it.first !in activeCards }
    // The add list shows only when some card is inactive and a slot is free, so the "No slots"
    // line also appears when every card is already active.
    if (availableToAdd.isNotEmpty() && activeCards.size < maxCards) {
        availableToAdd.forEach { (type, label) ->
            DropdownMenuItem(text = { cardLabelContent(label) }, onClick = { activeCards.add(type); setShowLayoutMenu(showLayoutMenu, false) })
        }
    } else {
        DropdownMenuItem(text = { Text("No slots available (Max $maxCards)", color = Color.LightGray, fontSize = 13.sp) }, onClick = {}, enabled = false)
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(text = { Text("Active Graphs (drag to reorder)", color = Color.Green, fontSize = 13.sp, fontWeight = FontWeight.Bold) }, onClick = {}, enabled = false)
    if (activeCards.isEmpty()) {
        DropdownMenuItem(text = { Text("None active! Click above to add.", color = Color.Red, fontSize = 13.sp) }, onClick = {}, enabled = false)
    } else {
        activeCards.forEachIndexed { index, cardId ->
            val cardLabel = allPossibleComparisonCards.find { it.first == cardId }?.second ?: cardId
            // Clicking does nothing here; reordering goes through cardItemContent.
            DropdownMenuItem(text = { cardItemContent(cardLabel, index, activeCards) }, onClick = {})
        }
    }
}

@Composable
private fun RowScope.playPauseLabel(isPlaying: MutableState<Boolean>) {
    Text(
        text = if (readIsPlaying(isPlaying)) "Pause" else "Play",
        color = if (readIsPlaying(isPlaying)) Color.White else Color.Black,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.speedOptionLabel(
    speed: Float,
    isSelected: Boolean
) {
    Text("${speed}x", fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
}

private fun seekPlayback(
    progress: MutableState<Float>,
    isPlaying: MutableState<Boolean>,
    it: Float
) {
    setPlaybackProgress(progress, it)
    // Seeking pauses playback so the position stays where the user dropped it.
    setIsPlaying(isPlaying, false)
}

private fun playbackSpeedChanged(
    speed: Float,
    playbackSpeed: MutableState<Float>
) {
    setPlaybackSpeed(playbackSpeed, speed)
}

private fun zoomChanged(
    zoomPct: MutableState<Float>,
    it: Float
) {
    setZoomPct(zoomPct, it)
}
