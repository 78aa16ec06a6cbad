/*
 * Shows a dialog that splits one saved stint into several stints by marking "pit in" laps, then
 * returns the resulting groups of laps. The laps are sorted by date, and a list of pit-in lap ids
 * is kept as state; the lap rows can read it, the auto-detect scan and "Clear All" rewrite it, and
 * the laps are re-split from it whenever its contents change. The segments drive the
 * lap-to-segment colour map, one setup card per segment and the confirm payload. Tire and note
 * choices are stored per segment index rather than per lap. On confirm it builds one
 * StintSplitSegment per segment, calls onConfirmSplit and then onDismiss; close and cancel only
 * call onDismiss.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.isEligibleForFastestLap
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

/**
 * Renders the split dialog for one stint. `initialPitInLapIds` can pre-mark split points, but ids
 * that are not in the stint, or that belong to its last lap, are dropped. `onConfirmSplit`
 * receives the segments in date order, and each lap of the stint appears in exactly one segment.
 */
@Composable
fun SplitStintDialog(
    stint: SavedStintGroup,
    initialPitInLapIds: Set<Long> = emptySet(),
    onConfirmSplit: (List<StintSplitSegment>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every index-based step below (segment building, auto-detect, row indices) relies on this
    // date order, and it is rebuilt only when `stint.laps` changes.
    val sortedLaps = remember(stint.laps) { stint.laps.sortedBy { it.date } }
    // The tire chips offered on every segment card come from this list, which depends only on the
    // car.
    val availableTires = remember(stint.carName) { TireCompound.getAvailableTires(stint.carName) }

    // lap ids marked as pit in (the last lap before each split)
    val pitInLapIds = remember(stint.stintId, initialPitInLapIds) {
        // The last lap cannot be a pit-in because no lap follows it to start a new stint, so only
        // ids of earlier laps are accepted from the initial set. Changing `stint.stintId` or
        // `initialPitInLapIds` rebuilds the list and discards any marks made in the dialog.
        val validIds = sortedLaps.dropLast(1).map { it.id }.toSet()
        mutableStateListOf<Long>().apply { addAll(initialPitInLapIds.filter { validIds.contains(it) }) }
    }

    // tire/comments for each segment index (dynamic based on split positions)
    val segmentTireMap = remember(stint.stintId) { mutableStateMapOf<Int, String?>(0 to stint.tireType) }
    // Both maps are seeded only at index 0 with the stint's own tire and comment, so every later
    // segment starts with no tire and an empty note. Because they are keyed by position, moving or
    // removing a split leaves each choice with its index, not with the laps it was made for.
    val segmentCommentMap = remember(stint.stintId) { mutableStateMapOf<Int, String>(0 to (stint.comment ?: "")) }

    // Compute split segments based on current pit-in selection
    val segments = remember(sortedLaps, pitInLapIds.toList()) {
        // Walks the sorted laps and closes a segment after each marked pit-in lap. The key uses a
        // copy of the list because the state list object itself never changes, while a copy is
        // compared by contents. Example: laps L1–L6 with pit-in on L2 and L4 give [L1,L2],
        // [L3,L4], [L5,L6].
        val result = mutableListOf<List<SavedLapEntity>>()
        var current = mutableListOf<SavedLapEntity>()
        sortedLaps.forEachIndexed { idx, lap ->
            current.add(lap)
            // The `idx < lastIndex` guard ignores a mark on the final lap, so no trailing empty
            // segment is produced.
            if (idx < sortedLaps.lastIndex && pitInLapIds.contains(lap.id)) {
                result.add(current)
                current = mutableListOf()
            }
        }
        // This is false only when the stint has no laps, which leaves `segments` empty; otherwise
        // the final segment always holds at least the last lap.
        if (current.isNotEmpty()) {
            result.add(current)
        }
        result
    }

    // lap id to segment index map for color-coded backgrounds
    val lapToSegmentIndex = remember(segments) {
        // Maps each lap id to the index of its segment so rows can take the matching accent
        // colour; it is rebuilt whenever `segments` changes.
        val map = mutableMapOf<Long, Int>()
        segments.forEachIndexed { sIdx, sLaps ->
            sLaps.forEach { l -> map[l.id] = sIdx }
        }
        map
    }

    // calculate baseline clean lap time for auto-detection
    val baselineFlyingLapMs = remember(sortedLaps) {
        // The baseline is the fastest lap numbered 2 or higher that is longer than 10 s. If no lap
        // qualifies, it is the fastest lap of any kind, and 0 if there are no laps. Example: laps
        // 1–4 at 8000, 92000, 90500 and 91000 ms give a baseline of 90500.
        val legitLaps = sortedLaps.filter { it.lapNumber >= 2 && it.lapTimeMillis > 10000 }
        legitLaps.minOfOrNull { it.lapTimeMillis } ?: sortedLaps.minOfOrNull { it.lapTimeMillis } ?: 0
    }

    // Heuristic pit-stop finder. It does nothing unless a baseline exists and there are at least 4
    // laps. It scans from the second lap to the second-to-last, so the first and last laps are
    // never marked. Two slow laps in a row (each at least baseline + 10 s) mark the first as the
    // pit-in and skip the second as its out lap. A single lap at least baseline + 14 s is also
    // marked.
    val handleAutoDetectPitStops = {
        if (baselineFlyingLapMs > 0 && sortedLaps.size >= 4) {
            // Example: a baseline of 90000 gives a threshold of 100000. With laps [95000, 90500,
            // 104000, 102000, 91000, 90800], the scan marks the third lap and jumps past the
            // fourth. The scan ends before the sixth lap, so the result is two segments: laps 1–3
            // and 4–6.
            val pitInThresholdMs = baselineFlyingLapMs + 10000
            val detectedPitInIds = mutableListOf<Long>()
            var index = 1
            while (index < sortedLaps.lastIndex) {
                val currentLap = sortedLaps[index]
                val nextLap = sortedLaps[index + 1]

                // check for 2-lap simulated pit stop pattern
                if (currentLap.lapTimeMillis >= pitInThresholdMs && nextLap.lapTimeMillis >= pitInThresholdMs) {
                    detectedPitInIds.add(currentLap.id)
                    // Skipping two indices keeps the out lap, which is also slow, from being
                    // marked as a second pit-in.
                    index += 2
                } else if (currentLap.lapTimeMillis >= baselineFlyingLapMs + 14000) {
                    // fallback 1-lap pitstop detection
                    detectedPitInIds.add(currentLap.id)
                    index++
                } else {
                    index++
                }
            }
            // When anything is detected, it replaces all existing marks, including manual ones.
            // When nothing is detected, the current marks stay as they are.
            if (detectedPitInIds.isNotEmpty()) {
                pitInLapIds.clear()
                pitInLapIds.addAll(detectedPitInIds)
            }
        }
    }

    // Segment colours are chosen by `index % 6`, so a seventh segment reuses the first colour.
    val stintAccentColors = listOf(
        Color(0xFF0284C7), // sky blue
        Color(0xFF10B981), // green
        Color(0xFFF59E0B), // amber
        Color(0xFFA855F7), // purple
        Color(0xFFEC4899), // pink
        Color(0xFF06B6D4)  // cyan
    )

    // `usePlatformDefaultWidth = false` is needed for the fixed 780 dp width to take effect
    // instead of the platform dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF0F172A),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        modifier = Modifier.width(780.dp).heightIn(max = 760.dp).border(1.dp, Color.White.copy(alpha=0.15f), RoundedCornerShape(16.dp)),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Default.CallSplit, contentDescription = "Split Stint", modifier = Modifier.size(22.dp), tint = Color(0xFF38BDF8))
                        Text("Break Up Stint • Mark Pit In & Pit Out", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // The close icon only dismisses the dialog; no split is reported.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Gray)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The lap count shown here is the size of the whole stint before splitting.
                Text(
                    text = "${stint.carName} • ${stint.trackName} (${sortedLaps.size} Laps)",
                    color = Color(0xFF38BDF8),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 1. instruction and button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Mark 'Pit In' on the last lap of a stint, or 'Pit Out' on the first lap of the next stint:",
                        modifier = Modifier.weight(1f),
                        color = Color.LightGray.copy(alpha = 0.85f),
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Runs the auto-detect scan, which can overwrite the current pit-in marks.
                        Button(
                            onClick = handleAutoDetectPitStops,
                            modifier = Modifier
                                .pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                            border = BorderStroke(1.dp, Color(0xFF38BDF8).copy(alpha = 0.5f)),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text("Auto-Detect Pit In & Out", color = Color(0xFF38BDF8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // "Clear All" appears only while marks exist. Clearing them collapses the
                        // split back to a single segment that holds every lap.
                        if (pitInLapIds.isNotEmpty()) {
                            TextButton(
                                onClick = { pitInLapIds.clear() },
                                modifier = Modifier
                                    .pointerHoverIcon(PointerIcon.Hand),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text("Clear All", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // 2. lazy column of laps
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp)
                        .background(Color(0xFF1E293B), RoundedCornerShape(10.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each row gets the sorted laps, the lap-to-segment map, the colours, the
                    // segments and the live `pitInLapIds` state list, which is the same list the
                    // segment computation reads.
                    itemsIndexed(sortedLaps) { idx, lap ->
                        with(SplitStintLapItem(sortedLaps, lapToSegmentIndex, stintAccentColors, sortedLaps, pitInLapIds, segments)) { invoke(idx) }
                    }
                }

                // ----------------------------------------------------------------------------------------------------
                // Stint Setup Section
                // ----------------------------------------------------------------------------------------------------

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count and its plural follow `segments.size`, which is 0 only for a stint
                    // without laps.
                    Text("Configure Resulting Stints (${segments.size} Stint${if (segments.size == 1) "" else "s"})", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Select tire compound & add notes for each stint", color = Color(0xFF38BDF8), fontSize = 11.sp)
                }

                // render setup card for each segment
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // `first()` and `last()` cannot throw here because the segment builder never
                    // adds an empty segment.
                    segments.forEachIndexed { sIdx, sLaps ->
                        val sColor = stintAccentColors[sIdx % stintAccentColors.size]
                        val startLap = sLaps.first()
                        val endLap = sLaps.last()
                        // best lap from eligible laps, falling back to all laps of the segment
                        val eligibleBest = sLaps.filter { it.isEligibleForFastestLap() }
                        // The best time uses only laps that pass `isEligibleForFastestLap`, but
                        // falls back to every lap in the segment when none pass. The `?: 0` cannot
                        // trigger, since segments are never empty.
                        val stintBestMs = (if (eligibleBest.isNotEmpty()) eligibleBest else sLaps).minOfOrNull { it.lapTimeMillis } ?: 0

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF1E293B),
                            border = BorderStroke(1.dp, sColor.copy(alpha = 0.6f))
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Surface(
                                            shape = RoundedCornerShape(5.dp),
                                            color = sColor.copy(alpha = 0.25f),
                                            border = BorderStroke(1.dp, sColor)
                                        ) {
                                            Text(
                                                text = "Stint ${sIdx + 1}",
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        Text(
                                            text = "Laps ${startLap.lapNumber}–${endLap.lapNumber} (${sLaps.size} Laps)",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Only segments after the first start with a pit-out lap,
                                        // and only segments before the last end with a pit-in lap.
                                        // A single unsplit stint therefore shows neither label.
                                        if (sIdx > 0) {
                                            Text("• Pit Out: L${startLap.lapNumber}", color = Color(0xFF10B981), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                        }
                                        if (sIdx < segments.lastIndex) {
                                            Text("• Pit In: L${endLap.lapNumber}", color = Color(0xFFF59E0B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                        }
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                                    ) {
                                        // Lap times are summed as Long so that the total of a long
                                        // segment cannot overflow.
                                        Text(
                                            text = "Total Time: ${formatTotalRaceTime(sLaps.sumOf { it.lapTimeMillis.toLong() })}",
                                            color = Color(0xFF38BDF8),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            text = "Best: ${formatLapTime(stintBestMs)}",
                                            color = Color(0xFFF59E0B),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // tires of splitcard
                                Row(
                                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Tire:", color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                    // This is null for any segment index that has not had a tire
                                    // chosen yet, which means no chip is highlighted.
                                    val curTire = segmentTireMap[sIdx]
                                    availableTires.forEach { tireOpt ->
                                        val isSelected = tireOpt.code.equals(curTire, ignoreCase = true)
                                        Surface(
                                            shape = RoundedCornerShape(6.dp),
                                            color = if (isSelected) tireOpt.badgeBgColor else Color(0xFF0F172A),
                                            border = BorderStroke(
                                                width = if (isSelected) 1.5.dp else 1.dp,
                                                color = if (isSelected) Color.White else tireOpt.badgeBgColor.copy(alpha = 0.5f)
                                            ),
                                            modifier = Modifier
                                                .clickable {
                                                    // Clicking the selected chip clears the tire to
                                                    // null; clicking another chip replaces it, so each
                                                    // segment holds at most one code.
                                                    segmentTireMap[sIdx] = if (isSelected) null else tireOpt.code
                                                }
                                                .pointerHoverIcon(PointerIcon.Hand)
                                        ) {
                                            Text(
                                                text = tireOpt.code,
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                                color = if (isSelected) tireOpt.badgeTextColor else Color.LightGray,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Black
                                            )
                                        }
                                    }
                                }
                                // stint notes
                                OutlinedTextField(
                                    value = segmentCommentMap[sIdx] ?: "",
                                    onValueChange = { segmentCommentMap[sIdx] = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    placeholder = {
                                        Text(
                                            text = "Add stint notes / comments for Stint ${sIdx + 1} (e.g. tire wear, fuel load, pit strategy)...",
                                            color = Color.Gray,
                                            fontSize = 11.sp
                                        )
                                    },
                                    singleLine = false,
                                    maxLines = 2,
                                    shape = RoundedCornerShape(8.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = Color.White,
                                        unfocusedTextColor = Color.White,
                                        focusedContainerColor = Color(0xFF0F172A),
                                        unfocusedContainerColor = Color(0xFF0F172A),
                                        focusedBorderColor = Color(0xFF38BDF8),
                                        unfocusedBorderColor = Color.White.copy(alpha=0.12f)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val resultSegments = segments.mapIndexed { sIdx, sLaps ->
                        StintSplitSegment(
                            laps = sLaps,
                            tireType = segmentTireMap[sIdx],
                            comment = segmentCommentMap[sIdx]?.trim()?.takeIf { it.isNotEmpty() }
                        )
                    }
                    onConfirmSplit(resultSegments)
                    onDismiss()
                },
                modifier = Modifier
                    .pointerHoverIcon(PointerIcon.Hand),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
            ) {
                // The label counts the segments. Pressing the button maps each segment to a
                // StintSplitSegment with that index's tire and its trimmed note, turning a blank
                // note into null. It then calls `onConfirmSplit` followed by `onDismiss`, so the
                // dialog closes after reporting.
                Text(
                    text = if (segments.size > 1) "Save ${segments.size} Stints" else "Save Stint",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
            ) {
                // Cancel discards all marks, tires and notes without calling `onConfirmSplit`.
                Text("CANCEL", color = Color.Gray, fontWeight = FontWeight.Bold)
            }
        }
    )
}
