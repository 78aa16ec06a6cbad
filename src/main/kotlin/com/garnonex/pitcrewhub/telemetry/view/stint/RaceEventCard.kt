package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.getFormattedDateTimeString
import com.garnonex.pitcrewhub.telemetry.view.ReferenceLapCard
import com.garnonex.pitcrewhub.ui.TooltipIconButton
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material3.Surface
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

// Formats a race duration as "Hh MMm SSs" when it reaches an hour, otherwise as "M:SS.mmm".
fun formatTotalRaceTime(totalMs: Long): String {
    // Zero or negative totals show as "0:00.000". Hour-long totals drop the milliseconds:
    // 3_725_450 ms gives "1h 02m 05s". Shorter totals leave minutes unpadded: 83_456 ms gives
    // "1:23.456".
    if (totalMs <= 0L) return "0:00.000"
    val h = totalMs / 3_600_000
    val m = (totalMs % 3_600_000) / 60_000
    val s = (totalMs % 60_000) / 1000
    val ms = totalMs % 1000
    return if (h > 0) "${h}h ${m.toString().padStart(2, '0')}m ${s.toString().padStart(2, '0')}s"
    else "$m:${s.toString().padStart(2, '0')}.${ms.toString().padStart(3, '0')}"
}

@Composable
fun RaceEventCard(
    race: SavedRaceEntity,
    stints: List<SavedStintGroup>,
    onDeleteRace: (SavedRaceEntity) -> Unit,
    onEditRace: (SavedRaceEntity) -> Unit,
    onRenameTrack: (oldName: String) -> Unit,
    onDeleteLap: (SavedLapEntity) -> Unit,
    onReplayLap: (SavedLapEntity) -> Unit,
    onShareLap: (SavedLapEntity) -> Unit,
    onCompareSelect: ((SavedLapEntity) -> Unit)? = {},
    isCompareMode: Boolean = false,
    compareLap1: SavedLapEntity? = null,
    compareLap2: SavedLapEntity? = null,
    isLapShareable: ((SavedLapEntity) -> Boolean)? = { true },
    lapFuelMap: Map<Long, Pair<Float, Float>> = emptyMap(),
    measurementSystem: MeasurementSystem = MeasurementSystem.METRIC,
    canUseVideoSync: Boolean = false,
    onLinkVideo: ((SavedLapEntity) -> Unit)? = {},
    onReplayLapWithVideo: ((SavedLapEntity) -> Unit)? = onReplayLap,
    refLapMapping: Map<String, Long> = emptyMap(),
    onToggleReferenceLap: ((SavedLapEntity) -> Unit)? = {},
    onSelectTire: ((SavedStintGroup) -> Unit)? = {},
    onEditComment: ((SavedStintGroup) -> Unit)? = {},
    onDeleteStint: ((SavedStintGroup) -> Unit)? = {},
    onSplitStint: ((SavedStintGroup, Set<Long>) -> Unit)? = { _, _ -> },
    onShareRace: ((SavedRaceEntity, List<SavedStintGroup>) -> Unit)? = { _, _ -> }
) {
    // This state is kept with remember, not rememberSaveable, so the card opens collapsed again
    // whenever it re-enters composition.
    val isExpanded = remember { mutableStateOf(false) }
    
    // Qualifying stints first, then by start time, then by race role.
    val orderedStints = remember(stints) {
        // Qualifying stints always come first, whatever their start time. Stints with the same
        // start time are ordered by the ordinal of their StintRaceRole.
        stints.sortedWith(compareBy({ if (it.stintRole == "QUALI") 0 else 1 }, { it.startDate }, { StintRaceRole.fromCode(it.stintRole).ordinal }))
    }

    // Keyed on the sorted list, so the totals are recomputed only when the stints change, not on
    // each expand or collapse.
    val consolidation = remember(orderedStints) {
        calculateRaceConsolidation(orderedStints)
    }
    
    val totalRaceTimeMs = consolidation.totalRaceTimeMs
    val totalPitTimeMs = consolidation.totalPitTimeMs
    val grossAvgPaceMs = consolidation.grossAvgPaceMs
    val netAvgPaceMs = consolidation.netAvgPaceMs
    val bestRaceLapMs = consolidation.bestRaceLapMs
    
    // Positions 1 to 3 get their own badge colour. Any other value uses the accent colour.
    val posBadgeColor = when (race.finishPosition) {
        1 -> Color(0xFFF59E0B)
        2 -> Color(0xFF94A3B8)
        3 -> Color(0xFFCD7F32)
        else -> Color(0xFF38BDF8)
    }

    val uriHandler = LocalUriHandler.current
    // A null URL and a blank URL both count as no video.
    val hasRaceVideoUrl = !race.videoUrl.isNullOrBlank()
    val hasQualiVideoUrl = !race.qualiVideoUrl.isNullOrBlank()

    Card(
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF131D31),
        ),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.35f), RoundedCornerShape(12.dp))
    ) {
        // Arguments are passed by position. Many are lambdas of the same type, so a change in
        // RaceEventCardContent's parameter order could still compile while wiring the wrong
        // callback.
        RaceEventCardContent(race, orderedStints, posBadgeColor, onEditRace, onDeleteRace, hasQualiVideoUrl, uriHandler, hasRaceVideoUrl, onShareRace, isExpanded, consolidation, totalRaceTimeMs, totalPitTimeMs, grossAvgPaceMs, netAvgPaceMs, bestRaceLapMs, onSelectTire, onEditComment, onSplitStint, onRenameTrack, onDeleteLap, onReplayLap, onShareLap, onCompareSelect, isCompareMode, compareLap1, compareLap2, isLapShareable, lapFuelMap, measurementSystem, canUseVideoSync, onLinkVideo, onReplayLapWithVideo, refLapMapping, onToggleReferenceLap, onDeleteStint, this)
    }
}

// No-op default callbacks for the race event card's lap and stint-group events.

private fun onLapSelected(lap: SavedLapEntity) {

}
/**
 * Default filter that accepts every lap, so nothing is hidden unless the caller supplies its own
 * predicate.
 */
private fun includeLap(lap: SavedLapEntity): Boolean {
    return true
}
private fun onLapDetail(lap: SavedLapEntity) {

}
private fun onLapCompare(lap: SavedLapEntity) {

}
private fun onGroupSelected(group: SavedStintGroup) {

}
private fun onGroupDetail(group: SavedStintGroup) {

}
private fun onGroupCompare(group: SavedStintGroup) {

}
private fun onGroupSetChanged(group: SavedStintGroup, set: Set<Int>) {

}
private fun onRaceEntityChanged(entity: SavedRaceEntity, list: List<SavedLapEntity>) {

}

@Composable
private fun PositionBadge(race: SavedRaceEntity, posBadgeColor: Color) {
    // The position is shown behind a "P" prefix, so a finishPosition of 3 reads "P3".
    Text(
        text = "P${race.finishPosition}",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = posBadgeColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Shares its padding, spacing and sizes with RaceVideoButton. Change both together so the two
 * buttons stay aligned side by side.
 */
@Composable
private fun QualiVideoButton(qualiColor: Color) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The icon takes the caller's tint while the label below stays white, so only the icon
        // shows the session colour.
        Icon(
            imageVector = Icons.Default.PlayCircleOutline,
            contentDescription = "Watch Qualifying Replay",
            modifier = Modifier.size(14.dp),
            tint = qualiColor
        )
        Text(
            text = "Quali Video",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun RaceVideoButton(badgeColor: Color) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The contentDescription is what screen readers announce for this icon.
        Icon(
            imageVector = Icons.Default.PlayCircleOutline,
            contentDescription = "Watch Race Replay",
            modifier = Modifier.size(14.dp),
            tint = badgeColor
        )
        Text(
            text = "Race Video",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ToggleIcon(isExpanded: MutableState<Boolean>) {
    // Shows an up arrow while expanded and a down arrow while collapsed; the description stays the
    // same in both states.
    Icon(
        imageVector = if (isExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = "Toggle Race",
        tint = Color.White
    )
}

/**
 * Renders one saved stint as a single row. Qualifying stints show "Quali" and never read the
 * counter. Race stints show the counter's current element, which this function only reads, so the
 * caller must advance it between race stints. The lap text puts the lap count before the formatted
 * total, so 12 laps gives "12L • " followed by the time.
 */
@Composable
private fun StintSummaryRow(
    isQuali: Boolean,
    raceStintCounter: Ref.IntRef,
    tire: TireCompound?,
    stint: SavedStintGroup,
    stintTotalMs: Long
) {
    Row(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Stint index badge
        Text(
            text = if (isQuali) "Quali" else "Stint ${raceStintCounter.element}",
            color = if (isQuali) Color(0xFFC4B5FD) else Color.White, // Light violet for Qualies, white for Races
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.width(5.dp))

        // Mini tire compound capsule
        if (tire != null) {
            // The capsule takes its background and text colors from the compound itself.
            Box(
                modifier = Modifier
                    .background(tire.badgeBgColor, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = tire.code,
                    color = tire.badgeTextColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
            }
        } else {
            // With no compound set, this prompt takes the capsule's place, so the lap text keeps
            // the same position.
            Text(
                text = "+Tire",
                color = Color(0xFF38BDF8), // Sky blue accent
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.width(5.dp))

        // Lap count and total stint time
        Text(
            text = "${stint.laps.size}L • ${formatTotalRaceTime(stintTotalMs)}",
            color = Color.LightGray.copy(alpha = 0.85f),
            fontSize = 10.sp
        )
    }
}

@Composable
private fun RoleBadgeText(roleBadgeText: String) {
    Text(
        text = roleBadgeText,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

// Parts of the race event card: the pit-out and pit-in labels, the tire badge,
// and the row holding the stint's comment and edit icon.

@Composable
private fun pitLabel(text: String, color: Color) {
    // Shared by both pit labels, so only their text and color differ.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun PitOutLabel(pitOutSuffix: String, firstLapNum: Int) {
    // An empty suffix drops the parentheses entirely. Lap 12 with suffix "A" reads "PIT OUT L12
    // (A)"; with no suffix it reads "PIT OUT L12".
    val label = if (pitOutSuffix.isNotEmpty()) "PIT OUT L$firstLapNum ($pitOutSuffix)" else "PIT OUT L$firstLapNum"
    pitLabel(label, Color(0xFF10B981))
}

@Composable
private fun PitInLabel(pitInSuffix: String, lastLapNum: Int) {
    val label = if (pitInSuffix.isNotEmpty()) "PIT IN L$lastLapNum ($pitInSuffix)" else "PIT IN L$lastLapNum"
    pitLabel(label, Color(0xFFF59E0B))
}

@Composable
private fun TireBadge(tire: TireCompound?) {
    // A null compound shows the "+ Tire" prompt in white, because there is no compound to supply a
    // badge color.
    val text = tire?.code ?: "+ Tire"
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = tire?.badgeTextColor ?: Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * hasComment is taken from the caller, not derived from stint.comment, so the caller must keep the
 * two consistent.
 */
@Composable
private fun CommentLabel(hasComment: Boolean, stint: SavedStintGroup, roleBadgeText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all width left over, keeping the edit icon pinned at the right
        // end.
        Text(
            text = if (hasComment) "💬 ${stint.comment}" else "💬 Add comment / notes for $roleBadgeText...",
            modifier = Modifier.weight(1f),
            color = if (hasComment) Color.LightGray.copy(alpha = 0.9f) else Color.Gray,
            fontSize = 11.sp,
            fontStyle = FontStyle.Italic
        )
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit Stint Notes",
            modifier = Modifier.size(12.dp),
            tint = Color(0xFF38BDF8).copy(alpha = 0.7f)
        )
    }
}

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

// Italic note line shown on a race card, wrapped in quotation marks.
@Composable
private fun RaceNoteLine(race: SavedRaceEntity) {
    // The notes are inserted as-is, without trimming or length limits.
    Text(
        text = "\u275d ${race.notes} \u275e",
        color = Color.LightGray.copy(alpha = 0.85f),
        fontSize = 12.sp,
        fontStyle = FontStyle.Italic,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

// Reads and writes the card's expanded flag held in its state.
private var MutableState<Boolean>.isExpandedValue: Boolean
    /**
     * Reading through value registers a snapshot read, so any composable using this flag
     * recomposes when it changes.
     */
    inline get() = value
    /**
     * Writing value schedules recomposition of every reader of this state.
     */
    inline set(v) { value = v }

/**
 * Body of the race card: the header with position, name, edit/delete, video links, share and the
 * expand toggle; the strategy strip of stints; the race totals and notes; and, when expanded, each
 * stint with its laps.
 */
@Composable
private fun RaceEventCardContent(
    race: SavedRaceEntity,
    orderedStints: List<SavedStintGroup>,
    posBadgeColor: Color,
    onEditRace: (SavedRaceEntity) -> Unit,
    onDeleteRace: (SavedRaceEntity) -> Unit,
    hasQualiVideoUrl: Boolean,
    uriHandler: UriHandler,
    hasRaceVideoUrl: Boolean,
    onShareRace: ((SavedRaceEntity, List<SavedStintGroup>) -> Unit)?,
    isExpanded: MutableState<Boolean>,
    consolidation: RaceConsolidationStats,
    totalRaceTimeMs: Long,
    totalPitTimeMs: Long,
    grossAvgPaceMs: Int,
    netAvgPaceMs: Int,
    bestRaceLapMs: Int,
    onSelectTire: ((SavedStintGroup) -> Unit)?,
    onEditComment: ((SavedStintGroup) -> Unit)?,
    onSplitStint: ((SavedStintGroup, Set<Long>) -> Unit)?,
    onRenameTrack: (oldName: String) -> Unit,
    onDeleteLap: (SavedLapEntity) -> Unit,
    onReplayLap: (SavedLapEntity) -> Unit,
    onShareLap: (SavedLapEntity) -> Unit,
    onCompareSelect: ((SavedLapEntity) -> Unit)?,
    isCompareMode: Boolean,
    compareLap1: SavedLapEntity?,
    compareLap2: SavedLapEntity?,
    isLapShareable: ((SavedLapEntity) -> Boolean)?,
    lapFuelMap: Map<Long, Pair<Float, Float>>,
    measurementSystem: MeasurementSystem,
    canUseVideoSync: Boolean,
    onLinkVideo: ((SavedLapEntity) -> Unit)?,
    onReplayLapWithVideo: ((SavedLapEntity) -> Unit)?,
    refLapMapping: Map<String, Long>,
    onToggleReferenceLap: ((SavedLapEntity) -> Unit)?,
    onDeleteStint: ((SavedStintGroup) -> Unit)?,
    columnScope: ColumnScope
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (race.finishPosition != null) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = posBadgeColor.copy(alpha = 0.2f),
                    border = BorderStroke(1.dp, posBadgeColor)
                ) {
                    PositionBadge(race, posBadgeColor)
                }
                Spacer(modifier = Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(race.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    TooltipIconButton("Edit Race", { onEditRace(race) }, Modifier.size(26.dp), content = editRaceIcon)
                    TooltipIconButton("Delete Race (Laps Kept)", { onDeleteRace(race) }, Modifier.size(26.dp), content = deleteRaceIcon)
                }
                // The track name opens the rename dialog, which renames the laps of that track.
                Text(
                    text = "${race.trackName} • ${race.carName} • ${getFormattedDateTimeString(race.raceDate)}",
                    modifier = Modifier.clickable { onRenameTrack(race.trackName) }.pointerHoverIcon(PointerIcon.Hand),
                    color = Color(0xFF38BDF8),
                    fontSize = 12.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (hasQualiVideoUrl) {
                    val qualiColor = Color(0xFFA855F7)
                    Surface(
                        modifier = Modifier.clickable { runCatching { uriHandler.openUri(race.qualiVideoUrl.orEmpty().trim()) } }.pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = qualiColor.copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, qualiColor.copy(alpha = 0.65f))
                    ) { QualiVideoButton(qualiColor) }
                }
                if (hasRaceVideoUrl) {
                    val badgeColor = Color(0xFFEF4444)
                    Surface(
                        modifier = Modifier.clickable { runCatching { uriHandler.openUri(race.videoUrl.orEmpty().trim()) } }.pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = badgeColor.copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.65f))
                    ) { RaceVideoButton(badgeColor) }
                }
                if (!hasQualiVideoUrl && !hasRaceVideoUrl) {
                    Surface(
                        modifier = Modifier.clickable { onEditRace(race) }.pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF1E293B),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f)),
                        content = addVideoLinksLabel
                    )
                }
                if (onShareRace != null) {
                    Surface(
                        modifier = Modifier.clickable { onShareRace(race, orderedStints) }.pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF5865F2).copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, Color(0xFF5865F2).copy(alpha = 0.7f)),
                        content = shareToDiscordLabel
                    )
                }
                TooltipIconButton(if (isExpanded.isExpandedValue) "Collapse Race" else "Expand Race", { isExpanded.isExpandedValue = !isExpanded.isExpandedValue }) {
                    ToggleIcon(isExpanded)
                }
            }
        }

        // Strategy strip: one chip per stint, race stints numbered from 1.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val raceStintCounter = Ref.IntRef()
            orderedStints.forEach { stint ->
                val isQuali = stint.stintRole == "QUALI"
                if (!isQuali) raceStintCounter.element++
                Surface(
                    modifier = Modifier.clickable { onSelectTire?.invoke(stint) }.pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF0F172A),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f))
                ) {
                    StintSummaryRow(isQuali, raceStintCounter, TireCompound.fromCode(stint.tireType), stint, stint.laps.sumOf { it.lapTimeMillis.toLong() })
                }
            }
        }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color(0xFF1E293B)) {
            RaceEventCardStats(consolidation, totalRaceTimeMs, totalPitTimeMs, grossAvgPaceMs, netAvgPaceMs, bestRaceLapMs)
        }

        if (!race.notes.isNullOrBlank()) {
            RaceNoteLine(race)
        }

        if (isExpanded.isExpandedValue) {
            var raceStintNum = 0
            val totalRaceStints = orderedStints.count { it.stintRole != "QUALI" }
            orderedStints.forEach { stint ->
                val isQuali = stint.stintRole == "QUALI"
                if (!isQuali) raceStintNum++
                val roleBadgeText = if (isQuali) "Qualifying" else "Race Stint $raceStintNum"
                val roleBadgeColor = if (isQuali) StintRaceRole.QUALI.badgeColor else StintRaceRole.forRaceStintIndex(raceStintNum).badgeColor
                val sortedLaps = stint.laps.sortedBy { it.lapNumber }
                val stintStats = consolidation.stintStatsById[stint.stintId] ?: calculateSingleStintPace(
                    sortedLaps, !isQuali && raceStintNum > 1, !isQuali && raceStintNum < totalRaceStints
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF1A263D),
                    border = BorderStroke(1.dp, roleBadgeColor.copy(alpha = 0.35f))
                ) {
                    Column {
                        StintCardContent(
                            stint = stint,
                            onEditComment = { onEditComment?.invoke(it) },
                            roleBadgeColor = roleBadgeColor,
                            firstLapNum = sortedLaps.firstOrNull()?.lapNumber ?: 0,
                            lastLapNum = sortedLaps.lastOrNull()?.lapNumber ?: 0,
                            hasPitOut = stintStats.hasPitOut,
                            hasPitIn = stintStats.hasPitIn,
                            roleBadgeText = roleBadgeText,
                            pitOutSuffix = formatCompactPitLoss(stintStats.pitOutExtraMs),
                            pitInSuffix = formatCompactPitLoss(stintStats.pitInExtraMs),
                            stintTotalTimeMs = stintStats.totalTimeMs,
                            stintStats = stintStats,
                            tire = TireCompound.fromCode(stint.tireType),
                            onSelectTire = { onSelectTire?.invoke(it) },
                            onSplitStint = { target, _ -> onSplitStint?.invoke(target, emptySet()) }
                        )
                        if (onDeleteStint != null) {
                            Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Surface(
                                    modifier = Modifier.clickable { onSplitStint?.invoke(stint, emptySet()) }.pointerHoverIcon(PointerIcon.Hand),
                                    shape = RoundedCornerShape(5.dp),
                                    color = Color(0xFF0F172A),
                                    content = pitInOutLabel
                                )
                                TooltipIconButton("Delete Stint", { onDeleteStint(stint) }, Modifier.size(26.dp), content = deleteRaceIcon)
                            }
                        }
                        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            sortedLaps.forEach { lap ->
                                ReferenceLapCard(
                                    item = lap,
                                    onToggleReference = { onToggleReferenceLap?.invoke(lap) },
                                    onDelete = { onDeleteLap(lap) },
                                    onReplay = onReplayLap,
                                    onReplayWithVideo = { onReplayLapWithVideo?.invoke(it) },
                                    onCompareSelect = { onCompareSelect?.invoke(it) },
                                    isCompareMode = isCompareMode,
                                    compareLap1 = compareLap1,
                                    compareLap2 = compareLap2,
                                    canUseVideoSync = canUseVideoSync,
                                    onLinkVideo = { onLinkVideo?.invoke(it) },
                                    isShareable = { isLapShareable?.invoke(it) ?: false },
                                    onShare = onShareLap,
                                    lapFuelMap = lapFuelMap,
                                    measurementSystem = measurementSystem,
                                    refLapMapping = refLapMapping
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
