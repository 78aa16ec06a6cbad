/*
 * Renders one saved stint as a card: a header with title, lap count, track, car, start time, total
 * and best lap time, a tyre badge and the stint action buttons, then an optional comment box, then
 * the stint's laps as ReferenceLapCard rows. The caller owns all persistent state: selection,
 * compare picks, fuel and reference-lap maps arrive as parameters, and every action goes back out
 * through a callback. The only state held here is whether the lap list is open. Laps are shown and
 * totalled in date order, and the pit marks frame the card above the header and below the lap
 * list.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.getFormattedDateTimeString
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.stint.StintRaceRole
import com.garnonex.pitcrewhub.telemetry.view.stint.formatTotalRaceTime
import com.garnonex.pitcrewhub.ui.TooltipIconButton

/**
 * One stint of the lap history: a header with its name, track, car, tyre and comment and the stint
 * actions, then its laps (collapsed until opened). The pit-stop marks show where the stint meets
 * the one before or after it in the same race.
 */
@Composable
fun StintCard(
    stint: SavedStintGroup,
    onStartTrackRename: (String) -> Unit,
    onDeleteLap: (SavedLapEntity) -> Unit,
    onPlayLap: (SavedLapEntity) -> Unit,
    onShareLap: (SavedLapEntity) -> Unit,
    onCompareSelect: (SavedLapEntity) -> Unit,
    isCompareMode: Boolean,
    compareLap1: SavedLapEntity?,
    compareLap2: SavedLapEntity?,
    isLapShareable: (SavedLapEntity) -> Boolean,
    lapFuelMap: Map<Long, Pair<Float, Float>>,
    measurementSystem: MeasurementSystem,
    canUseVideoSync: Boolean,
    onLinkVideo: (SavedLapEntity) -> Unit,
    onPlayLapWithVideo: (SavedLapEntity?) -> Unit,
    referenceLapMap: Map<String, Long>,
    onToggleReferenceLap: (SavedLapEntity) -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelected: () -> Unit,
    onPickTire: () -> Unit,
    onEditComment: () -> Unit,
    onDeleteAll: (() -> Unit)?,
    onDeleteStint: () -> Unit,
    onSplitStint: (SavedLapEntity) -> Unit,
    showPitStopBefore: Boolean,
    showPitStopAfter: Boolean,
    isInList: Boolean,
) {
    // Keyed on stintId, so the card starts collapsed again when it is reused for a different stint
    // but keeps its open state across recompositions of the same one; plain remember does not
    // survive the card leaving composition.
    var isExpanded by remember(stint.stintId) { mutableStateOf(false) }
    // Re-sorted only when stint.laps changes; ascending date order makes laps.first() the earliest
    // lap, which the split button hands out.
    val laps = remember(stint.laps) { stint.laps.sortedBy { it.date } }
    // May be null for an unknown or missing code, which gives the grey "+ Tire" badge below.
    val tire = TireCompound.fromCode(stint.tireType)
    // Precedence is custom name, then the race role's display name, then the number; with no
    // custom name and no role, stintNumber 3 gives "Stint #3".
    val title = stint.customName ?: stint.stintRole?.let { StintRaceRole.fromCode(it).displayName } ?: "Stint #${stint.stintNumber}"

    // Selection only changes the fill and border colours; the checkbox showing it appears only in
    // selection mode.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = if (isSelected) Color(0xFF334155) else Color(0xFF1E293B),
        border = BorderStroke(1.dp, if (isSelected) Color(0xFF38BDF8) else Color.White.copy(alpha = 0.08f))
    ) {
        // Cards inside a list get 12dp of padding, otherwise 8dp.
        Column(modifier = Modifier.padding(if (isInList) 12.dp else 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Placed above the header, while PIT IN sits below the lap list, so the two marks
            // frame the card.
            if (showPitStopBefore) {
                Text("PIT OUT", color = Color(0xFF10B981), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (isSelectionMode) {
                    // The new checked value is ignored and the toggle callback is called instead,
                    // so the box changes only when the caller passes a new isSelected.
                    Checkbox(checked = isSelected, onCheckedChange = { onToggleSelected() })
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The count comes from the sorted list, which has the same size as stint.laps.
                    Text("$title • ${laps.size} Laps", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The track name opens the rename dialog for every lap on that track.
                    Text(
                        text = "${stint.trackName} ✏️",
                        modifier = Modifier.clickable { onStartTrackRename(stint.trackName) }.pointerHoverIcon(PointerIcon.Hand),
                        color = Color(0xFF38BDF8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The total adds every lap time as Long, for example 90000 and 91000 ms giving
                    // 181000 ms; the best time comes from the stint field instead and is left out
                    // when it is 0 or less.
                    Text(
                        text = "${stint.carName} • ${getFormattedDateTimeString(stint.startDate)} • Total ${formatTotalRaceTime(laps.sumOf { it.lapTimeMillis.toLong() })}" +
                            if (stint.bestLapTimeMillis > 0) " • Best ${formatLapTime(stint.bestLapTimeMillis)}" else "",
                        color = Color.LightGray,
                        fontSize = 12.sp
                    )
                }
                // The whole badge is clickable, including the "+ Tire" state, so the tyre can be
                // set when none is recorded.
                Surface(
                    modifier = Modifier.clickable(onClick = onPickTire).pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(5.dp),
                    color = tire?.badgeBgColor ?: Color(0xFF475569)
                ) {
                    Text(
                        text = tire?.code ?: "+ Tire",
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                        color = tire?.badgeTextColor ?: Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The pencil and the comment box further down both open the same notes editor.
                TooltipIconButton("Edit Stint Notes", onEditComment) {
                    Icon(Icons.Default.Edit, contentDescription = null, tint = Color(0xFF38BDF8))
                }
                // Shown only with at least two laps; the earliest lap by date is the one passed to
                // the callback.
                if (laps.size > 1) {
                    TooltipIconButton("Split Stint / Mark Pit Stops", { onSplitStint(laps.first()) }) {
                        Icon(Icons.AutoMirrored.Filled.CallSplit, contentDescription = null, tint = Color(0xFF00FF88))
                    }
                }
                TooltipIconButton("Delete Stint", onDeleteStint) {
                    Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFEF4444))
                }
                // A null callback hides this button entirely, while the plain delete button above
                // is always shown.
                if (onDeleteAll != null) {
                    TooltipIconButton("Delete Stint and All Its Laps", onDeleteAll) {
                        Icon(Icons.Default.DeleteForever, contentDescription = null, tint = Color(0xFFEF4444))
                    }
                }
                // Only flips the local state; nothing is reported to the caller.
                TooltipIconButton(if (isExpanded) "Hide Laps" else "Show Laps", { isExpanded = !isExpanded }) {
                    Icon(if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color.White)
                }
            }
            // Hidden for a null, empty or whitespace-only comment.
            if (!stint.comment.isNullOrBlank()) {
                Box(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                        .clickable(onClick = onEditComment).padding(horizontal = 8.dp, vertical = 5.dp)
                ) {
                    Text("💬 ${stint.comment}", color = Color.LightGray, fontSize = 12.sp, fontStyle = FontStyle.Italic)
                }
            }
            if (isExpanded) {
                // Delete and reference toggling are bound to this lap here, while replay, compare,
                // share and video callbacks are passed through unchanged and receive the lap from
                // the row.
                laps.forEach { lap ->
                    ReferenceLapCard(
                        item = lap,
                        onToggleReference = { onToggleReferenceLap(lap) },
                        onDelete = { onDeleteLap(lap) },
                        onReplay = onPlayLap,
                        onReplayWithVideo = onPlayLapWithVideo,
                        onCompareSelect = onCompareSelect,
                        isCompareMode = isCompareMode,
                        compareLap1 = compareLap1,
                        compareLap2 = compareLap2,
                        canUseVideoSync = canUseVideoSync,
                        onLinkVideo = onLinkVideo,
                        isShareable = isLapShareable,
                        onShare = onShareLap,
                        lapFuelMap = lapFuelMap,
                        measurementSystem = measurementSystem,
                        refLapMapping = referenceLapMap
                    )
                }
            }
            // Drawn after the laps, so when the card is expanded it sits below the last lap row.
            if (showPitStopAfter) {
                Text("PIT IN", color = Color(0xFFF59E0B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
