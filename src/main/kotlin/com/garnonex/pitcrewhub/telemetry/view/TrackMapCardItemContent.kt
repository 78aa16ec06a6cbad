/*
 * Draws one clickable row for the track at a given index, showing its long name and a country,
 * turn count and length summary. Whether the row is highlighted depends on displayTrack. A click
 * calls onManualTrackSelected and then writes four shared MutableState holders, so any composable
 * that reads them recomposes.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/** Content of one row in the manual track list; highlights the track currently displayed. */
class TrackMapCardItemContent(
    val items: List<TrackMetadata>,
    val displayTrack: TrackMetadata?,
    val onManualTrackSelected: (track: TrackMetadata) -> Unit,
    val userSelectedTrack: MutableState<TrackMetadata?>,
    val showLayoutPicker: MutableState<Boolean>,
    val isTrackInfoExpanded: MutableState<Boolean>,
    val expandTimerKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; there is no bounds check here.
        val track = items[index]
        // Rows match by id rather than by instance equality. A null displayTrack leaves every row
        // unhighlighted.
        val isSelected = displayTrack?.id == track.id
        // fillParentMaxWidth is only reachable inside LazyItemScope, which is why with(scope) is
        // used. clip comes before background so the fill is rounded. clickable comes before
        // padding so the padded area also responds to clicks.
        val modifier = with(scope) { Modifier.fillParentMaxWidth() }
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (isSelected) Color(0xFF1E3A8A) else Color.Transparent,
            ).clickable {
                // The external callback runs before the local state writes below.
                onManualTrackSelected(track)
                userSelectedTrack.value = track
                showLayoutPicker.value = true
                isTrackInfoExpanded.value = true
                // Each click, even on the same track again, gives a new value, so anything keyed
                // on it sees a change.
                expandTimerKey.value += 1
            }.pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 6.dp, vertical = 8.dp)
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the rest of the row's width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.nameLong,
                    color = if (isSelected) Color.White else Color(0xFFE2E8F0),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                )
                // toInt drops any fractional part of the length; for example, 5891.7 shows as
                // 5891m.
                Text(
                    text = "${track.country} • ${track.cornerCount} Turns • ${track.lengthMeters.toInt()}m",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                )
            }
        }
    }
}
