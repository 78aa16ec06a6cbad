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
    lapFuelMap: Map<Long, Pair<Float?, Float?>> = emptyMap(),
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
