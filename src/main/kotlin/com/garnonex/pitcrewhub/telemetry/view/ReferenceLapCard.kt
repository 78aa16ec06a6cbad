/*
 * Draws one saved lap as a bordered, clickable card whose outline shows whether the lap is the
 * stored reference for its track and car, or one of the two laps picked for comparison. The
 * reference mapping comes from the caller or, when absent, from the SettingsManager flow.
 * ReferenceLapCardContent draws the body and a right-aligned row of action buttons follows it.
 * Each button only calls a caller-supplied callback with this lap, or calls onDelete, so the card
 * keeps no state of its own.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.ui.TooltipIconButton

/**
 * One saved lap as a card: the reference-lap body (lap number, time, date, fuel and the star) and
 * a row of lap actions. Tapping the card toggles the lap as reference for its track and car. With
 * no mapping given, the stored reference mapping is read.
 */
@Composable
fun ReferenceLapCard(
    item: SavedLapEntity,
    onToggleReference: () -> Unit,
    onDelete: () -> Unit,
    onReplay: (SavedLapEntity) -> Unit,
    onReplayWithVideo: (SavedLapEntity) -> Unit,
    onCompareSelect: (SavedLapEntity) -> Unit,
    isCompareMode: Boolean,
    compareLap1: SavedLapEntity?,
    compareLap2: SavedLapEntity?,
    canUseVideoSync: Boolean,
    onLinkVideo: (SavedLapEntity) -> Unit,
    isShareable: (SavedLapEntity) -> Boolean,
    onShare: (SavedLapEntity) -> Unit,
    lapFuelMap: Map<Long, Pair<Float, Float>>,
    measurementSystem: MeasurementSystem,
    refLapMapping: Map<String, Long>? = null
) {
    // When no mapping is passed, the flow is collected with an empty initial map, so no lap shows
    // as selected until the first stored value arrives.
    val mapping = refLapMapping ?: SettingsManager.refLapMappingFlow.collectAsState(initial = emptyMap()).value
    // The key joins track name and car id with an underscore, for example track "Monza" and car 42
    // give "Monza_42". A missing key yields null, which never equals the lap id.
    val isSelected = mapping["${item.trackName}_${item.carId}"] == item.id
    // With no laps picked for comparison, both ids are null and the check is false.
    val isPickedForCompare = item.id == compareLap1?.id || item.id == compareLap2?.id
    val shape = RoundedCornerShape(8.dp)
    // The compare check comes first, so a lap that is both the reference and a compare pick gets
    // the blue outline, not the amber one.
    val strokeColor = when {
        isPickedForCompare -> Color(0xFF38BDF8)
        isSelected -> Color(0xFFFBBF24)
        else -> Color(0x22FFFFFF)
    }
    // Wraps the unit in a State that is refreshed on each recomposition, so the body always reads
    // the current unit.
    val measurementSystemState = rememberUpdatedState(measurementSystem)
    // The outline is 2 dp for a reference or compare lap and 1 dp otherwise. A click anywhere on
    // the card outside the buttons toggles the reference.
    Card(
        modifier = Modifier.fillMaxWidth().border(if (isSelected || isPickedForCompare) 2.dp else 1.dp, strokeColor, shape)
            .clickable(onClick = onToggleReference).pointerHoverIcon(PointerIcon.Hand),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) {
        // Builds the body from ReferenceLapCardContent and invokes it inside the card's column, so
        // it sits above the action row.
        with(ReferenceLapCardContent(isSelected, item, lapFuelMap, measurementSystemState)) { invoke() }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The share button is present only when the caller's predicate accepts this lap.
            if (isShareable(item)) {
                TooltipIconButton("Share Lap", { onShare(item) }) {
                    Icon(Icons.Default.Share, contentDescription = null, tint = Color.White)
                }
            }
            // Video linking is offered on desktop only.
            if (!isMobilePlatform()) {
                // A null or blank URL counts as no video, so the tooltip and icon offer linking
                // instead of managing.
                TooltipIconButton(if (item.youtubeUrl.isNullOrBlank()) "Link Race Video" else "Manage Race Video", { onLinkVideo(item) }) {
                    Icon(if (item.youtubeUrl.isNullOrBlank()) Icons.Default.Add else Icons.Default.Edit, contentDescription = null, tint = Color.White)
                }
            }
            // Video replay needs both the sync permission and a non-blank URL.
            if (canUseVideoSync && !item.youtubeUrl.isNullOrBlank()) {
                TooltipIconButton("Replay with Video", { onReplayWithVideo(item) }) {
                    Icon(Icons.Default.OndemandVideo, contentDescription = null, tint = Color(0xFFEF4444))
                }
            }
            TooltipIconButton("Replay Telemetry", { onReplay(item) }) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
            }
            // The tooltip changes with compare mode. A lap already picked gets the same blue icon
            // as its outline.
            TooltipIconButton(if (isCompareMode) "Select for Comparison" else "Compare Lap", { onCompareSelect(item) }) {
                Icon(Icons.Default.Search, contentDescription = null, tint = if (isPickedForCompare) Color(0xFF38BDF8) else Color.White)
            }
            // Unlike the other buttons, delete passes onDelete straight through and does not hand
            // over the lap.
            TooltipIconButton("Delete Lap", onDelete) {
                Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFEF4444))
            }
        }
    }
}
