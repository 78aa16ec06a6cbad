/*
 * Renders one row of a lazy track list. invoke receives the item scope and an index, looks up that
 * track, and highlights the row when its id matches the displayed track. It also builds a click
 * action from the callback and the four shared mutable states that the caller owns.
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

/** items(…) content for one selectable track row. */
class TrackMapCardItem(
    private val items: List<TrackMetadata>,
    private val displayTrack: TrackMetadata?,
    private val onManualTrackSelected: (TrackMetadata) -> Unit,
    private val userSelectedTrack: MutableState<TrackMetadata?>,
    private val showLayoutPicker: MutableState<Boolean>,
    private val isTrackInfoExpanded: MutableState<Boolean>,
    private val expandTimerKey: MutableState<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must equal items.size.
        val match = items[index]
        // Rows are matched by id, not by object identity; when displayTrack is null, no row is
        // highlighted.
        val isSelected = displayTrack?.id == match.id
        // The click action is kept across recompositions until the track or the callback changes.
        val onClick = remember(match, onManualTrackSelected) {
            // The action receives the MutableState holders themselves rather than a snapshot of
            // their current values.
            TrackSelectAction(match, onManualTrackSelected, userSelectedTrack, showLayoutPicker, isTrackInfoExpanded, expandTimerKey)
        }
        // fillParentMaxWidth exists only in LazyItemScope, hence the with(scope); clip comes
        // before background so the highlight keeps the rounded corners.
        Row(modifier = with(scope) { Modifier.fillParentMaxWidth() }.clip(RoundedCornerShape(6.dp))
                            .background(if (isSelected) Color(0xFF1E3A8A) else Color.Transparent)
                            .clickable(onClick = onClick)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Selected rows switch the name to white so it contrasts with the highlight.
            Text(match.nameLong, color = if (isSelected) Color.White else Color(0xFFCBD5E1), fontSize = 12.sp)
            // The subtitle shows the country and the length as whole metres.
            Text("${match.country} • ${match.lengthMeters.toInt()}m", color = Color(0xFF64748B), fontSize = 9.sp)
        } } }
}
