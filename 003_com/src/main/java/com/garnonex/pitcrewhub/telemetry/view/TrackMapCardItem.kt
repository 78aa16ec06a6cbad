/*
 * Draws one row of a lazy track list. It takes the track at the given index and highlights it when
 * its id matches the displayed track. It shows the long name above a line with country, turns and
 * length. invoke needs the caller's LazyItemScope. A click writes the chosen track and three UI
 * flags into the shared state, then passes the track to the selection callback.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/**
 * Holds the track list, the track currently shown, and state holders shared with the surrounding
 * screen that a click updates.
 */
private class TrackMapCardItem(
    private val items: List<TrackMetadata>,
    private val displayTrack: TrackMetadata?,
    private val onManualTrackSelected: (TrackMetadata) -> Unit,
    private val userSelectedTrack: MutableState<TrackMetadata?>,
    private val showLayoutPicker: MutableState<Boolean>,
    private val isTrackInfoExpanded: MutableState<Boolean>,
    private val expandTimerKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because List.get throws IndexOutOfBoundsException outside
        // it.
        val track = items[index]
        // Selection compares ids rather than whole objects, and a null displayTrack leaves every
        // row unselected.
        val isSelected = displayTrack?.id == track.id
        
        // fillParentMaxWidth exists only on LazyItemScope, hence with(scope). clip precedes
        // background so the highlight gets rounded corners, and clickable precedes padding so the
        // padded area also takes clicks.
        Row(
            modifier = with(scope) { Modifier.fillParentMaxWidth() }
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) Color(0xFF1E3A8A) else Color.Transparent)
                .clickable(
                    // Cached per track and callback so the click handler is not recreated on every recomposition
                    onClick = remember(track, onManualTrackSelected) {
                        {
                            userSelectedTrack.value = track
                            showLayoutPicker.value = false
                            isTrackInfoExpanded.value = true
                            // Increments on every click, even when the same track is clicked
                            // again, so the value always changes.
                            expandTimerKey.value++
                            onManualTrackSelected(track)
                        }
                    }
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = track.nameLong,
                    color = if (isSelected) Color.White else Color(0xFFE2E8F0),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
                // lengthMeters is truncated, not rounded, so 5412.9 shows as 5412m.
                Text(
                    text = "${track.country} • ${track.cornerCount} Turns • ${track.lengthMeters.toInt()}m",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp
                )
            }
        }
    }
}
