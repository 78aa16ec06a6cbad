/*
 * Renders one lap row of a split stint: an optional segment badge, the lap label and formatted
 * time on the left, and pit-in and pit-out toggles on the right. Both toggles edit the shared
 * pitInLapIds list, which is the only state this code changes. Because that list is a
 * SnapshotStateList, each edit makes the composables that read it recompose. The isPitIn and
 * isPitOut flags come from the caller rather than from the list, so the highlights show whatever
 * the caller derives.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

/**
 * Expects idx to be lap's position in sortedLaps, since the pit toggles index sortedLaps by idx;
 * segIdx picks the badge number and segColor tints it.
 */
@Composable
internal fun SplitStintLapContent(segments: List<List<SavedLapEntity>>, segColor: Color, lap: SavedLapEntity, segIdx: Int, idx: Int, sortedLaps: List<SavedLapEntity>, isPitIn: Boolean, pitInLapIds: SnapshotStateList<Long>, isPitOut: Boolean) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge appears only when the stint has at least two segments; with one segment
            // every row would read S1.
            if (segments.size > 1) {
              Surface(shape = RoundedCornerShape(4.dp), color = segColor.copy(alpha = 0.25f), border = BorderStroke(1.dp, segColor.copy(alpha = 0.7f))) {
                SplitStintSegmentBadge(segIdx)
              }
            }
            val labelColor = Color.White
            // A lapNumber of 0 reads "Out Lap", and any other number is printed as is; the fixed
            // 56dp width keeps the time column aligned across rows.
            Text(text = if (lap.lapNumber == 0) "Out Lap" else "Lap ${lap.lapNumber}", color = labelColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(56.dp))
            Text(text = formatLapTime(lap.lapTimeMillis), color = Color(0xFF38BDF8), fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
          }
          Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The last lap gets no pit-in toggle: with 5 laps, idx 0 to 3 show it and idx 4 does
            // not.
            if (idx < sortedLaps.lastIndex) {
              val pitInBorderColor = if (isPitIn) Color(0xFFF59E0B) else Color.White.copy(alpha = 0.15f)
              val pitInBorder = BorderStroke(1.dp, pitInBorderColor)
              // A click removes lap.id if it is present and adds it otherwise, so these toggles
              // alone never put the same id in twice.
              Surface(modifier = Modifier.clickable(onClick = { if (lap.id in pitInLapIds) pitInLapIds.remove(lap.id) else pitInLapIds.add(lap.id) }).pointerHoverIcon(PointerIcon.Hand), shape = RoundedCornerShape(5.dp), color = if (isPitIn) Color(0xFFF59E0B) else Color(0xFF1E293B), border = pitInBorder) {
                SplitStintPitInMarker(isPitIn)
              }
            }
            // The first lap has no pit-out toggle, which also keeps the sortedLaps[idx - 1] lookup
            // in range.
            if (idx > 0) {
              // The pit-out toggle acts on the id of the preceding lap
              val outLapId = sortedLaps[-1 + idx].id
              val pitOutBorderColor = if (isPitOut) Color(0xFF10B981) else Color.White.copy(alpha = 0.15f)
              val pitOutBorder = BorderStroke(1.dp, pitOutBorderColor)
              // Pit-out on idx 3 toggles the same id as pit-in on idx 2, so clicking either one
              // flips both when the caller derives the flags from this list.
              Surface(modifier = Modifier.clickable(onClick = { if (outLapId in pitInLapIds) pitInLapIds.remove(outLapId) else pitInLapIds.add(outLapId) }).pointerHoverIcon(PointerIcon.Hand), shape = RoundedCornerShape(5.dp), color = if (isPitOut) Color(0xFF10B981) else Color(0xFF1E293B), border = pitOutBorder) {
                SplitStintPitOutMarker(isPitOut)
              }
            }
          }
        }
}

@Composable
private fun SplitStintSegmentBadge(segIdx: Int) {
    // segIdx counts from zero, so segIdx 0 shows "S1" and segIdx 2 shows "S3".
    Text(text = "S${segIdx + 1}", modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SplitStintPitInMarker(isPitIn: Boolean) {
    // Marked, the label is dark on the amber fill; unmarked, it is grey on the slate fill.
    Text(text = "PIT IN", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = if (isPitIn) Color(0xFF0F172A) else Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SplitStintPitOutMarker(isPitOut: Boolean) {
    // Uses the same dark-or-grey label rule as the pit-in marker, keyed on isPitOut.
    Text(text = "PIT OUT", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = if (isPitOut) Color(0xFF0F172A) else Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}
