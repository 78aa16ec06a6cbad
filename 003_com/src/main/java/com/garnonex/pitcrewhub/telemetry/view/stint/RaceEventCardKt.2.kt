/*
 * Draws one saved race as a card: a header with a finish badge, edit and delete buttons, video
 * links, share, date and an expand toggle, then a metrics strip, a strategy chip strip, notes, a
 * per-stint ledger and, when expanded, one StintCard per stint. RaceEventCard first orders the
 * stints, then runs consolidateRacePace once through remember to get race totals and a
 * StintPaceStats cache keyed by stintId. The ledger and the expanded cards look up each stint in
 * that cache. When a stint is missing from it, they work out pit-out and pit-in flags from the
 * stint's position among the non-qualifying stints. Every section walks the same orderedStints
 * list, so a stint's race-stint number and pit flags agree across all of them.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.getFormattedDateTimeString
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import com.garnonex.pitcrewhub.telemetry.view.StintCard
import com.garnonex.pitcrewhub.ui.TooltipIconButton

@Composable
fun RaceEventCard(
    race: SavedRaceEntity,
    stints: List<SavedStintGroup>,
    onDeleteRace: (SavedRaceEntity) -> Unit,
    onEditRace: (SavedRaceEntity) -> Unit,
    onRenameTrack: ((SavedStintGroup) -> Unit)? = null,
    onDeleteLap: (SavedLapEntity) -> Unit,
    onReplayLap: ((SavedLapEntity) -> Unit)? = null,
    onShareLap: ((SavedLapEntity) -> Unit)? = null,
    onCompareSelect: ((SavedLapEntity) -> Unit)? = null,
    isCompareMode: Boolean = false,
    compareLap1: SavedLapEntity? = null,
    compareLap2: SavedLapEntity? = null,
    isLapShareable: (SavedLapEntity) -> Boolean = { false },
    lapFuelMap: Map<Long, Double> = emptyMap(),
    measurementSystem: MeasurementSystem = MeasurementSystem.METRIC,
    canUseVideoSync: Boolean = false,
    onLinkVideo: ((SavedLapEntity) -> Unit)? = null,
    onReplayLapWithVideo: ((SavedLapEntity) -> Unit)? = null,
    refLapMapping: Map<Long, Long> = emptyMap(),
    onToggleReferenceLap: ((SavedLapEntity) -> Unit)? = null,
    onSelectTire: (SavedStintGroup) -> Unit,
    onEditComment: (SavedStintGroup) -> Unit,
    onDeleteStint: (SavedStintGroup) -> Unit,
    onSplitStint: (SavedStintGroup, Set<SavedLapEntity>) -> Unit,
    onShareRace: (SavedRaceEntity, List<SavedStintGroup>) -> Unit = { _, _ -> }
) {
    // A stint counts as split when it has a groupId that differs from its own stintId. For
    // example, stintId 7 with groupId 5 is split, while groupId null or groupId 7 is not.
    val hasSplits = stints.any { it.groupId != null && it.stintId != it.groupId }
    // Every label, race-stint number and pit flag below comes from this order. Split stints are
    // sorted by their split start key, and otherwise the list is ordered against the race's
    // checkpoint positions.
    val orderedStints = if (hasSplits) {
        stints.sortedBy { stintSplitStartKey(it) }
    } else {
        ensureOrderedByCheckpoints(stints, race.raceCheckpointPositions)
    }

    // Stint pace statistics are computed once per race and stint list.
    val consolidation = remember(race, orderedStints) {
        // The block runs again only when race or orderedStints stops being equal to the remembered
        // key. Because orderedStints is a List, that comparison is by element, not by reference.
        consolidateRacePace(race, orderedStints)
    }

    // These values are unpacked once, for the summary strip. Only the per-stint cache inside
    // consolidation is read again further down.
    val totalRaceTimeMs = consolidation.totalRaceTimeMs
    val totalPitTimeMs = consolidation.totalPitTimeMs
    val grossAvgPaceMs = consolidation.grossAvgPaceMs
    val netAvgPaceMs = consolidation.netAvgPaceMs
    val bestRaceLapMs = consolidation.bestRaceLapMs

    val finishPos = race.finishPosition
    // The when checks its branches in order. Positions 1, 2 and 3 each get their own colour, 4 to
    // 5 share one, and 6 to 10 share another. Null and anything above 10 fall to else. For
    // example, finishPos 7 fails the first four checks and matches "<= 10".
    val posBadgeColor = when {
        finishPos == 1 -> Color(0xFFFFC107)

        finishPos == 2 -> Color(0xFF90A4AE)

        finishPos == 3 -> Color(0xFFCD7F32)

        finishPos != null && finishPos <= 5 -> Color(0xFF1E88E5)

        finishPos != null && finishPos <= 10 -> Color(0xFF5E35B1)

        else -> Color(0xFF2E2E32)
    }

    // Null and blank URLs are both treated as absent. When both are absent, the single placeholder
    // badge is shown in their place.
    val hasQualiVideoUrl = !race.qualiVideoUrl.isNullOrBlank()
    val hasRaceVideoUrl = !race.videoUrl.isNullOrBlank()
    // The handler is read here, during composition, because the clickable lambdas that use it run
    // outside composition.
    val uriHandler = LocalUriHandler.current
    // Expansion is per card and starts collapsed. Since it uses plain remember, it is lost
    // whenever this card leaves the composition.
    var isExpanded by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Minimal Header Row (Always Visible) ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Zero and negative positions hide the badge even though posBadgeColor still
                    // resolves for them.
                    if (race.finishPosition != null && race.finishPosition.toInt() > 0) {
                        Surface(
                            modifier = Modifier.padding(end = 8.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = posBadgeColor.copy(alpha = 0.2f),
                            border = BorderStroke(1.dp, posBadgeColor)
                        ) {
                            // The label is "P" followed by the raw position, for example "P3".
                            Text(
                                text = "P${race.finishPosition}",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = posBadgeColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = race.name,
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.width(6.dp))

                            // Both header buttons pass this card's race to the caller. Any editing
                            // or deleting is left to the callbacks.
                            TooltipIconButton(
                                "Edit Race Details",
                                { onEditRace(race) },
                                Modifier
                                    .size(22.dp)
                                    .pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("✏️", color = Color.White, fontSize = 12.sp)
                            }
                            TooltipIconButton(
                                "Delete Race (Laps Kept)",
                                { onDeleteRace(race) },
                                Modifier
                                    .size(22.dp)
                                    .pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("🗑️", color = Color.White, fontSize = 12.sp)
                            }
                        }

                        Spacer(modifier = Modifier.height(2.dp))
                        // Subtitle (Track • Car)

                        Text(
                            text = "${race.trackName} • ${race.carName}",
                            color = Color(0xFF38BDF8),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Video links, share button, date and expand toggle
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (hasQualiVideoUrl) {
                        val rawQualiUrl = (race.qualiVideoUrl ?: "").trim()
                        val normalizedQualiUrl = if (!rawQualiUrl.startsWith("http://", true) &&
                            !rawQualiUrl.startsWith("https://", true)) {
                            "https://$rawQualiUrl"
                        } else {
                            rawQualiUrl
                        }
                        val qualiColor = Color(0xFFA855F7)
                        Surface(
                            modifier = Modifier
                                .clickable {
                                    // Any exception thrown by openUri is caught and dropped, so a
                                    // link that cannot be opened just does nothing.
                                    try {
                                        uriHandler.openUri(normalizedQualiUrl)
                                    } catch (e: Exception) {
                                    }
                                }
                                .pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            color = qualiColor.copy(alpha = 0.18f),
                            border = BorderStroke(1.dp, qualiColor.copy(alpha = 0.65f))
                        ) {
                            Text(
                                text = "📹 Quali",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = qualiColor,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    if (hasRaceVideoUrl) {
                        // This uses the same trim-and-prefix rule as the qualifying link. The
                        // colour below is still chosen from rawUrl, not from normalizedUrl.
                        val rawUrl = (race.videoUrl ?: "").trim()
                        val normalizedUrl = if (!rawUrl.startsWith("http://", true) &&
                            !rawUrl.startsWith("https://", true)) {
                            "https://$rawUrl"
                        } else {
                            rawUrl
                        }
                        // Hosts are matched as case-insensitive substrings and checked in order,
                        // so a URL containing both a YouTube and a Twitch host gets the YouTube
                        // colour. Any other host gets the default colour.
                        val badgeColor = when {
                            rawUrl.contains("youtube.com", ignoreCase = true) ||
                                    rawUrl.contains("youtu.be", ignoreCase = true) -> Color(0xFFEF4444)
                            rawUrl.contains("twitch.tv", ignoreCase = true) -> Color(0xFFA855F7)
                            else -> Color(0xFF38BDF8)
                        }
                        Surface(
                            modifier = Modifier
                                .clickable {
                                    try {
                                        uriHandler.openUri(normalizedUrl)
                                    } catch (e: Exception) {
                                    }
                                }
                                .pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            color = badgeColor.copy(alpha = 0.18f),
                            border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.65f))
                        ) {
                            Text(
                                text = "📹 Race",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = badgeColor,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // Clicking this badge opens the race editor, the same callback the edit button
                    // uses, so a link can be added there.
                    if (!hasQualiVideoUrl && !hasRaceVideoUrl) {
                        // Placeholder badge that opens the race editor
                        Surface(
                            modifier = Modifier
                                .clickable { onEditRace(race) }
                                .pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF1E293B),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f))
                        ) {
                            Text(
                                text = "📹 +",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The share callback receives orderedStints, so it sees the stints in the
                    // order this card displays them.
                    Surface(
                        modifier = Modifier
                            .clickable { onShareRace(race, orderedStints) }
                            .pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF5865F2).copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, Color(0xFF5865F2).copy(alpha = 0.7f))
                    ) {
                        Text(
                            text = "Share",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = Color(0xFF5865F2),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The raw raceDate is handed to the shared formatter. Its format is set there,
                    // not here.
                    Text(
                        text = getFormattedDateTimeString(race.raceDate),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 11.sp
                    )
                    // Expand / Collapse toggle
                    TooltipIconButton(
                        if (isExpanded) "Collapse Race" else "Expand Race",
                        { isExpanded = !isExpanded },
                        Modifier.pointerHoverIcon(PointerIcon.Hand)
                    ) {
                        Text(
                            text = if (isExpanded) "▲" else "▼",
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // --- Brief Race Summary Metrics Strip ---
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF1E293B)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // These five figures come from the consolidation computed once above. The
                    // three pace values are Ints and are widened to Long for the formatter.
                    Text("Total ${formatDurationFriendly(totalRaceTimeMs)}", color = Color.White, fontSize = 11.sp)
                    Text("Pit ${formatDurationFriendly(totalPitTimeMs)}", color = Color.White, fontSize = 11.sp)
                    Text(
                        "Gross ${formatDurationFriendly(grossAvgPaceMs.toLong())}",
                        color = Color.White,
                        fontSize = 11.sp
                    )
                    Text(
                        "Net ${formatDurationFriendly(netAvgPaceMs.toLong())}",
                        color = Color.White,
                        fontSize = 11.sp
                    )
                    Text(
                        "Best ${formatDurationFriendly(bestRaceLapMs.toLong())}",
                        color = Color.White,
                        fontSize = 11.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Horizontal Stint Stream Track (Ultra-Dense linear bands)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Strategy:",
                    modifier = Modifier.padding(end = 8.dp),
                    color = Color.LightGray.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The counter rises only for non-qualifying stints, so qualifying chips read
                    // "Q" and do not use up a number. For example, roles [QUALI, RACE, RACE] give
                    // the labels Q, S1, S2.
                    var raceStintCounter = 0
                    orderedStints.forEachIndexed { index, stint ->
                        val isQuali = stint.stintRole == "QUALI"
                        if (!isQuali) raceStintCounter++
                        val tire = TireCompound.fromCode(stint.tireType)
                        // This sums raw lap times exactly as stored, with no normalisation. It can
                        // therefore differ from the ledger's stint total, which comes from
                        // StintPaceStats.
                        val stintTotalMs = stint.laps.sumOf { it.lapTimeMillis.toLong() }

                        Surface(
                            modifier = Modifier
                                .clickable { onSelectTire(stint) }
                                .pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            color = if (isQuali) Color(0xFF8B5CF6).copy(alpha = 0.2f) else Color(0xFF0F172A),
                            border = BorderStroke(
                                1.dp,
                                if (isQuali) Color(0xFF8B5CF6) else Color.White.copy(alpha = 0.15f)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    text = if (isQuali) "Q" else "S$raceStintCounter",
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(text = tire.name, color = Color.White, fontSize = 11.sp)
                                // A stint whose raw laps sum to zero or less shows no duration on
                                // its chip.
                                if (stintTotalMs > 0) {
                                    Text(
                                        text = formatDurationFriendly(stintTotalMs),
                                        color = Color.White.copy(alpha = 0.7f),
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                        // A separator arrow is drawn between chips, never after the last one.
                        if (index < orderedStints.size - 1) {
                            Text(
                                text = "▶",
                                color = Color.LightGray.copy(alpha = 0.4f),
                                fontSize = 8.sp
                            )
                        }
                    }
                }
            }

            // The notes box appears only when notes has text other than whitespace.
            if (!race.notes.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.White.copy(alpha = 0.04f)
                ) {
                    Text(
                        text = race.notes.orEmpty(),
                        modifier = Modifier.padding(8.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 11.sp
                    )
                }
            }

            // --- Strategy Ledger (Pit Stop Strategy Bands) ---
            if (orderedStints.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // nonQualiIdx gives each race stint its 1-based number. totalNonQuali lets the
                    // fallback path tell whether a stint is the last race stint.
                    var nonQualiIdx = 0
                    val totalNonQuali = orderedStints.count { it.stintRole != "QUALI" }
                    orderedStints.forEach { stint ->
                        val isQuali = stint.stintRole == "QUALI"
                        if (!isQuali) nonQualiIdx++
                        val currentRaceStintNum = nonQualiIdx
                        val roleBadgeText =
                            if (isQuali) "Qualifying" else "Race Stint $currentRaceStintNum"
                        // Qualifying has a fixed colour. Race stints take their colour from their
                        // race-stint number, so the same number always gets the same colour.
                        val roleBadgeColor = if (isQuali) {
                            Color(0xFF8B5CF6)
                        } else {
                            StintRaceRole.forRaceStintIndex(currentRaceStintNum).badgeColor
                        }

                        // Laps are sorted by lap number so that first and last give the true lap
                        // range. A stint with no laps shows "Lap 0", because both ends fall back
                        // to 0.
                        val sortedStintLaps = stint.laps.sortedBy { it.lapNumber }
                        val firstLapNum = sortedStintLaps.firstOrNull()?.lapNumber ?: 0
                        val lastLapNum = sortedStintLaps.lastOrNull()?.lapNumber ?: 0

                        // The lookup and the cache both use stintId. On a miss, the stats are
                        // computed here from this stint's laps alone, with pit flags taken from
                        // its race-stint position.
                        val stats = consolidation.stintStatsById[stint.stintId]
                        // The fallback sets pit-out for every race stint after the first and
                        // pit-in for every race stint before the last. Qualifying gets neither. A
                        // miss happens, for example, with the non-representative stints of an
                        // all-qualifying race.
                        val stintStats = stats ?: calculateSingleStintPace(
                            sortedStintLaps,
                            if (!isQuali && currentRaceStintNum > 1) true else false,
                            if (!isQuali && currentRaceStintNum < totalNonQuali) true else false
                        )
                        // From here on the figures come from stintStats, whether it was a cache
                        // hit or the fallback, and not from raw lap sums.
                        val stintTotalTimeMs = stintStats.totalTimeMs
                        val tire = TireCompound.fromCode(stint.tireType)
                        val hasPitOut = stintStats.hasPitOut
                        val hasPitIn = stintStats.hasPitIn
                        // Both suffixes are built every time, but each one is shown only when its
                        // pit flag is set.
                        val pitOutSuffix = formatCompactPitLoss(stintStats.pitOutExtraMs)
                        val pitInSuffix = formatCompactPitLoss(stintStats.pitInExtraMs)

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFF1A263D),
                            border = BorderStroke(1.dp, roleBadgeColor.copy(alpha = 0.35f))
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(
                                        text = roleBadgeText,
                                        color = roleBadgeColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // A single-lap stint reads "Lap 12". A longer one reads "Laps
                                    // 3-14", using the lowest and highest lap numbers.
                                    val rangeStr = if (firstLapNum == lastLapNum) {
                                        "Lap $firstLapNum"
                                    } else {
                                        "Laps $firstLapNum-$lastLapNum"
                                    }
                                    Text(text = rangeStr, color = Color.LightGray, fontSize = 11.sp)
                                    Text(text = tire.name, color = Color.LightGray, fontSize = 11.sp)
                                    Text(
                                        text = formatDurationFriendly(stintTotalTimeMs),
                                        color = Color.White,
                                        fontSize = 11.sp
                                    )
                                }
                                // Only the flagged parts are joined, so the line reads "Pit out
                                // …", "Pit in …" or both, separated by " • ".
                                if (hasPitOut || hasPitIn) {
                                    Text(
                                        text = listOfNotNull(
                                            if (hasPitOut) "Pit out $pitOutSuffix" else null,
                                            if (hasPitIn) "Pit in $pitInSuffix" else null
                                        ).joinToString(" • "),
                                        color = Color.White.copy(alpha = 0.6f),
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // --- Expanded Area ---
            if (isExpanded) {
                Spacer(modifier = Modifier.height(10.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.1f), thickness = 1.dp)
                Spacer(modifier = Modifier.height(8.dp))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // The race-stint numbering is counted again here, so these cards number and
                    // flag stints the same way as the ledger above.
                    var nonQualiIndex = 0
                    val totalRaceStintsCount = orderedStints.count { it.stintRole != "QUALI" }

                    orderedStints.forEach { stint ->
                        val isQuali = stint.stintRole == "QUALI"
                        if (!isQuali) nonQualiIndex++

                        // A stint follows a pit stop if it is a race stint and not the first one
                        val isAfterPitStop = !isQuali && nonQualiIndex > 1
                        // A stint has a subsequent pit stop if it is a race stint and not the last one
                        val isBeforePitStop = !isQuali && nonQualiIndex < totalRaceStintsCount

                        // When the lookup misses, the card gets sharedStats null and pit flags
                        // from the stint's position. When it hits, the cached flags win over the
                        // position.
                        val stats = consolidation.stintStatsById[stint.stintId]
                        // Each callback is bound to this stint here, so StintCard never needs to
                        // know which stint a setup, rename, delete or split action belongs to.
                        StintCard(
                            stint,
                            onRenameTrack,
                            onDeleteLap,
                            onReplayLap,
                            onShareLap,
                            onCompareSelect,
                            isCompareMode,
                            compareLap1,
                            compareLap2,
                            isLapShareable,
                            lapFuelMap,
                            measurementSystem,
                            canUseVideoSync,
                            onLinkVideo,
                            onReplayLapWithVideo,
                            refLapMapping,
                            onToggleReferenceLap,
                            onEditSetup = { onSelectTire(stint) },
                            onRenameSetup = { onEditComment(stint) },
                            onDelete = { onDeleteStint(stint) },
                            onSplit = { selectedLaps -> onSplitStint(stint, selectedLaps) },
                            hasPitOut = stats?.hasPitOut ?: isAfterPitStop,
                            hasPitIn = stats?.hasPitIn ?: isBeforePitStop,
                            sharedStats = stats,
                            isInRaceCard = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds race-wide totals and one StintPaceStats entry per stint, or per merged group. The total
 * race time prefers the stored value. Pit time is a fixed loss times the number of detected
 * pit-ins. Net pace is the lowest stint baseline. Gross pace is total time divided by lap count.
 * Best lap is the minimum normalised lap time.
 */
private fun consolidateRacePace(
    race: SavedRaceEntity,
    orderedStints: List<SavedStintGroup>
): RaceConsolidationStats {
    // Only the fixed pit loss is ever added to this total, once per race stint with a positive
    // pit-in extra.
    var totalPitTimeMsTotal = 0L

    // Laps with a zero or negative time add nothing to this raw sum.
    val rawRaceLapsDurationMsTotal = orderedStints.sumOf { stint ->
        stint.laps.sumOf { if (it.lapTimeMillis > 0) it.lapTimeMillis.toLong() else 0L }
    }

    // The stored race total is used when it is positive. Otherwise the result is the largest
    // raceTimeMillis among each stint's last lap in list order, with stints that have no laps
    // counting as 0. The raw lap sum is reached only when orderedStints is empty, because only
    // then does maxOfOrNull return null.
    val allLapsDurationMsTotal = if (race.totalRaceTimeMillis > 0) {
        race.totalRaceTimeMillis
    } else {
        orderedStints.maxOfOrNull { stint ->
            stint.laps.lastOrNull()?.raceTimeMillis ?: 0L
        } ?: rawRaceLapsDurationMsTotal
    }

    // A fixed 28000 ms is charged per pit-in. The measured pitInExtraMs only decides whether a
    // stop counts.
    val pitLossesMs = 28000L
    val rawStintStats = mutableListOf<StintPaceStats>()

    // all() is also true for an empty list, which then gives an empty result. When every stint is
    // qualifying, groupBy yields one group: all of its laps are merged and sorted, and a single
    // stint stands for the group.
    val statsGroupedStints = if (orderedStints.all { it.stintRole == "QUALI" }) {
        orderedStints.groupBy { it.stintRole }
            .mapNotNull { (_, mergedStints) ->
                val sortedMerged = mergedStints.map { it.laps }
                    .flatten()
                    .sortedBy { it.lapNumber }
                // The representative is the stint whose own fastest positive lap comes earliest by
                // lap number. Stints with no laps rank last. For example, if A's fastest lap is
                // lap 5 and B's is lap 2, B is picked.
                val representativeStint = mergedStints.minByOrNull {
                    it.laps.minByOrNull { l -> if (l.lapTimeMillis > 0) l.lapTimeMillis else Int.MAX_VALUE }?.lapNumber ?: Int.MAX_VALUE
                } ?: return@mapNotNull null
                Pair(representativeStint, sortedMerged)
            }
    } else {
        // In a mixed race, every stint keeps its own laps, sorted by lap number, and is paired
        // with itself.
        orderedStints.map { stint ->
            Pair(stint, stint.laps.sortedBy { it.lapNumber })
        }
    }

    // This count is taken over the grouped pairs, which is the same as the stint count whenever
    // the race has any race stint.
    val statsRaceStintsCount = statsGroupedStints.count { it.first.stintRole != "QUALI" }

    statsGroupedStints.forEachIndexed { idx, (stint, laps) ->
        val isQuali = stint.stintRole == "QUALI"

        // Index of race stint among the total race stints
        var currentRaceStintNum = 0
        // The race stints up to and including idx are counted to get this stint's 1-based race
        // number. For example, roles [QUALI, RACE, RACE] at idx 2 give 2.
        if (!isQuali) {
            statsGroupedStints.take(idx + 1).forEach {
                if (it.first.stintRole != "QUALI") currentRaceStintNum++
            }
        }

        // Each stop sits between two consecutive race stints. With three race stints, S1 has only
        // pit-in, S2 has both and S3 has only pit-out. A single race stint has neither.
        val hasPO = if (!isQuali && currentRaceStintNum > 1) true else false
        val hasPI =
            if (!isQuali && currentRaceStintNum < statsRaceStintsCount) true else false

        val stats = calculateSingleStintPace(
            laps = laps,
            hasPitOut = hasPO,
            hasPitIn = hasPI,
            fixedBaselineMs = 0L
        )
        // rawStintStats keeps the order of statsGroupedStints, so min and flatMap below go through
        // the stints in race order.
        rawStintStats.add(stats)

        // Only a stint flagged for pit-in and showing a positive pit-in extra counts as a stop.
        // Two such stints give 56000 ms, whatever the measured extras were.
        if (hasPI && stats.pitInExtraMs > 0L) {
            totalPitTimeMsTotal += pitLossesMs
        }
    }

    // The net pace is the smallest baselineMs of any stint, or 0 when there are no stats, for
    // example when there are no stints.
    val calculatedNetAvgPaceMsTotal = rawStintStats.minOfOrNull {
        it.baselineMs
    }?.toInt() ?: 0

    // The race total is divided by the count of every lap, including qualifying and zero-time
    // laps. The divisor is kept at 1 or more. For example, 3,600,000 ms over 40 laps gives 90,000
    // ms.
    val grossAvgPaceMsTotal = if (allLapsDurationMsTotal > 0) {
        (allLapsDurationMsTotal / orderedStints.sumOf { it.laps.size }.coerceAtLeast(
            1
        )).toInt()
    } else {
        // This branch runs when the total time is 0, and averages only the laps with a positive
        // time. With no such laps the result is 0.
        val rawRacerLaps = orderedStints.flatMap { it.laps }.filter { it.lapTimeMillis > 0 }
        if (rawRacerLaps.isNotEmpty()) {
            rawRacerLaps.map { it.lapTimeMillis }.average().toInt()
        } else {
            0
        }
    }

    // Each lap uses its normalised time when the stint's map has one, and otherwise its raw
    // lapTimeMillis.
    val raceLapTimesTotal =
        rawStintStats.flatMap { st -> st.stintLaps.map { st.normalizedLapMap[it] ?: it.lapTimeMillis } }
    val calculatedBestRaceLapMsTotal = raceLapTimesTotal.minOrNull()?.toInt() ?: 0

    // Assemble the stint-by-stint cache mapping
    val stintCacheMap = mutableMapOf<Long, StintPaceStats>()
    // Cache entries are keyed by stintId. Merged qualifying stints have a
    // single entry, under the representative's key.
    rawStintStats.forEach { rawStat ->
        val stintKey = rawStat.stint.stintId
        // Keys are stintIds, so if two stats share a stintId, the later one overwrites the
        // earlier.
        stintCacheMap[stintKey] = rawStat
    }

    // The ordered stats list is returned as well as the map, so callers can use either order or
    // lookup by stintId.
    return RaceConsolidationStats(
        rawStintStats = rawStintStats,
        stintStatsById = stintCacheMap,
        totalRaceTimeMs = allLapsDurationMsTotal,
        totalPitTimeMs = totalPitTimeMsTotal,
        grossAvgPaceMs = grossAvgPaceMsTotal,
        netAvgPaceMs = calculatedNetAvgPaceMsTotal,
        bestRaceLapMs = calculatedBestRaceLapMsTotal
    )
}
