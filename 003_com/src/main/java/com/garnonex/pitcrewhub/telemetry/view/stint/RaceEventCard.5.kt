package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

// Body of a race event card for one stint: its summary rows,
// role and lap badges, timing texts, tire badge and the edit and split actions.
// Members declared in other parts of this file that this code uses:
//   fun formatTotalRaceTime(totalMs: Long): String
//   @Composable fun PitOutLabel(pitOutSuffix: String, firstLapNum: Int)
//   @Composable fun PitInLabel(pitInSuffix: String, lastLapNum: Int)
//   @Composable fun TireBadge(tire: TireCompound?)
//   @Composable fun CommentLabel(hasComment: Boolean, stint: SavedStintGroup, roleBadgeText: String)
@Composable
private fun StintCardContent(
    stint: SavedStintGroup,
    onEditComment: (SavedStintGroup) -> Unit,
    roleBadgeColor: Color,
    firstLapNum: Int,
    lastLapNum: Int,
    hasPitOut: Boolean,
    hasPitIn: Boolean,
    roleBadgeText: String,
    pitOutSuffix: String,
    pitInSuffix: String,
    stintTotalTimeMs: Long,
    stintStats: StintPaceStats,
    tire: TireCompound?,
    onSelectTire: (SavedStintGroup) -> Unit,
    onSplitStint: (SavedStintGroup, Set<Int>) -> Unit
) {
    // In row 1 the left group has weight 1f while the right group does not. The right group keeps
    // its full content width, and the left group absorbs any shortage.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1: Role, lap range, pit labels, pace stats, tire badge and split action
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side: Role, Lap range, Pit In/Out
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Role Badge
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = roleBadgeColor.copy(alpha = 0.22f),
                    border = BorderStroke(1.dp, roleBadgeColor.copy(alpha = 0.7f))
                ) {
                    // The role text uses roleBadgeColor at full opacity, over a 22% fill and a 70%
                    // border of the same color.
                    Text(
                        text = roleBadgeText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp,
                        color = roleBadgeColor,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }

                // Lap count details
                Text(
                    text = "Laps $firstLapNum–$lastLapNum (${stint.laps.size} Laps)",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Pit logic indicators
                if (hasPitOut) {
                    // The pit out and pit in badges are checked separately, so a stint can show
                    // both, either or neither. Pit out is green and pit in is amber, each on an
                    // 18% tint with a 60% border.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF10B981).copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.6f))
                    ) {
                        // Pit out belongs to the start of the stint, so it is labelled with the
                        // first lap number.
                        PitOutLabel(pitOutSuffix = pitOutSuffix, firstLapNum = firstLapNum)
                    }
                }
                if (hasPitIn) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFF59E0B).copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, Color(0xFFF59E0B).copy(alpha = 0.6f))
                    ) {
                        // Pit in belongs to the end of the stint, so it is labelled with the last
                        // lap number.
                        PitInLabel(pitInSuffix = pitInSuffix, lastLapNum = lastLapNum)
                    }
                }
            }

            // Right side: Pace stats + Tire Badge + Split button
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The total is shown unconditionally, even when stintTotalTimeMs is zero, unlike
                // the averages and best lap that follow.
                Text(
                    text = "Total: ${formatTotalRaceTime(stintTotalTimeMs)}",
                    color = Color(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // A zero or negative average hides the text rather than formatting a zero lap
                // time. The same holds for netAvgMs and bestLapTimeMillis below.
                if (stintStats.grossAvgMs > 0) {
                    Text(
                        text = "Stint Avg: ${formatLapTime(stintStats.grossAvgMs)}",
                        color = Color.LightGray,
                        fontSize = 11.sp
                    )
                }
                if (stintStats.netAvgMs > 0) {
                    // Emphasis depends on totalPitExtraMs, not on netAvgMs. The flying average
                    // turns green and semibold only when the stint reports pit extra time above
                    // zero. Otherwise it stays muted grey.
                    Text(
                        text = "Flying Avg: ${formatLapTime(stintStats.netAvgMs)}",
                        color = if (stintStats.totalPitExtraMs > 0L) Color(0xFF10B981) else Color.LightGray.copy(alpha = 0.85f),
                        fontSize = 11.sp,
                        fontWeight = if (stintStats.totalPitExtraMs > 0L) FontWeight.SemiBold else FontWeight.Normal
                    )
                }

                // A best lap of zero or less means no best lap is recorded, so the text is left
                // out.
                if (stint.bestLapTimeMillis > 0) {
                    Text(
                        text = "Best: ${formatLapTime(stint.bestLapTimeMillis)}",
                        color = Color(0xFFF59E0B),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Tire Badge clickable chip
                Surface(
                    modifier = Modifier
                        .clickable { onSelectTire(stint) }
                        .pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(5.dp),
                    color = tire?.badgeBgColor ?: Color(0xFF334155)
                ) {
                    // With no tire, the chip falls back to a slate fill and TireBadge receives
                    // null. The chip is still clickable so a compound can be picked through
                    // onSelectTire.
                    TireBadge(tire = tire)
                }

                // Split Stint Button (if the stint has more than 1 lap)
                if (stint.laps.size > 1) {
                    // Hidden for stints of zero or one lap. The button always passes an empty lap
                    // set, so any choice of split laps must come from the receiver of
                    // onSplitStint, not from this card.
                    Surface(
                        modifier = Modifier
                            .clickable { onSplitStint(stint, emptySet()) }
                            .pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(5.dp),
                        color = Color(0xFF0284C7).copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, Color(0xFF38BDF8).copy(alpha = 0.6f))
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.CallSplit,
                                contentDescription = "Split",
                                tint = Color(0xFF00FF88),
                                modifier = Modifier.size(11.dp)
                            )
                            Text(
                                text = "SPLIT",
                                color = Color(0xFF00FF88),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.5.sp
                            )
                        }
                    }
                }
            }
        }

        // Row 2: Strategy Comment Interface
        val hasComment = !stint.comment.isNullOrBlank()
        // A null, empty or whitespace-only comment counts as absent and gets the dimmer fill and
        // border. The row stays clickable either way, so a missing comment can be added through
        // onEditComment.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onEditComment(stint) }
                .pointerHoverIcon(PointerIcon.Hand),
            shape = RoundedCornerShape(6.dp),
            color = if (hasComment) Color(0xFF0F172A) else Color(0xFF0F172A).copy(alpha = 0.55f),
            border = BorderStroke(
                1.dp,
                if (hasComment) Color(0xFF38BDF8).copy(alpha = 0.3f) else Color.White.copy(alpha = 0.08f)
            )
        ) {
            CommentLabel(
                hasComment = hasComment,
                stint = stint,
                roleBadgeText = roleBadgeText
            )
        }
    }
}
