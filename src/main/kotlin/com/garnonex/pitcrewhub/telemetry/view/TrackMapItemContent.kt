/*
 * Renders one clickable row of a lazy track list with the track's long name, country and length,
 * highlighting the row whose id matches the displayed track. The class is built once with the list
 * and shared state holders, then invoked per index, and a click writes into those holders before
 * calling the selection callback.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/** List row for one track; clicking it selects that track. */
class TrackMapItemContent(
    private val items: List<TrackMetadata>,
    private val displayTrack: TrackMetadata?,
    private val onManualTrackSelected: (TrackMetadata) -> Unit,
    private val userSelectedTrack: MutableState<TrackMetadata?>,
    private val showLayoutPicker: MutableState<Boolean>,
    private val isTrackInfoExpanded: MutableState<Boolean>,
    private val expandTimerKey: MutableState<Int>,
) {
    /**
     * Reads items[index], so index must lie within items; highlighting compares ids, so a null
     * displayTrack highlights no row.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val track = items[index]
        val isSelected = displayTrack?.id == track.id
        with(item) {
            // Clipping comes before the background, so the highlight color follows the 6dp rounded
            // corners.
            val bg = Modifier.fillParentMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) Color(0xFF1E3A8A) else Color.Transparent)
            // Keyed on track and callback, so the click lambda is recreated only when either
            // changes.
            val onClick: () -> Unit = remember(track, onManualTrackSelected) {
                {
                    // The holders are updated before onManualTrackSelected runs, so the callback
                    // sees the new selection, a closed layout picker and expanded info.
                    userSelectedTrack.value = track
                    showLayoutPicker.value = false
                    isTrackInfoExpanded.value = true
                    // Incrementing gives the key a new value on every click, even for the same
                    // track twice, e.g. 3 becomes 4.
                    expandTimerKey.value += 1
                    onManualTrackSelected(track)
                }
            }
            Row(
                modifier = bg
                    .clickable(onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = track.nameLong, color = if (isSelected) Color.White else Color(0xFFCBD5E1), fontSize = 12.sp)
                    // toInt truncates the length, e.g. 5412.9 shows as 5412m.
                    Text(
                        text = "${track.country} • ${track.lengthMeters.toInt()}m",
                        color = Color(0xFF64748B),
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}
