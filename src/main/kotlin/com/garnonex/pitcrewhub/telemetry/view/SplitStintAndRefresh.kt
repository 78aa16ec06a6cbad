/*
 * Splits one stint group into several saved stints, one per segment, then relabels the race's
 * stints and reloads the screen state. Each segment is upserted through stintDao, and its laps are
 * moved to that stint's id through lapDao. If the stint belongs to a race, the race's
 * non-qualifying stints are then ordered by earliest lap id and given consecutive roles. Last, the
 * pending split is cleared and refreshData reloads every passed list.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.view.stint.StintRaceRole
import com.garnonex.pitcrewhub.telemetry.view.stint.StintSplitSegment
import com.garnonex.pitcrewhub.util.UuidV7
import kotlinx.coroutines.CoroutineScope

internal suspend fun splitStintAndRefresh(
    targetStint: SavedStintGroup,
    segments: List<StintSplitSegment>,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    stintToSplit: MutableState<Pair<SavedStintGroup, Set<Long>>?>,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    // One timestamp is shared, and each segment adds its index, so three segments get now, now+1
    // and now+2 as distinct, increasing times.
    val now = getCurrentTimeMillis()
    val parentRaceId = targetStint.raceId
    val parentRole = targetStint.stintRole

    segments.forEachIndexed { segIdx, segment ->
        val newGroupId = if (
            segIdx == 0 &&
            targetStint.isPersistent &&
            targetStint.stintId.isNotBlank()
        ) {
            targetStint.stintId
        } else {
            UuidV7.generate()
        }
        // Reading the row first keeps its other fields and createdAt through copy; only a missing
        // id builds a new entity.
        val existing = stintDao.getStintById(newGroupId)
        // A raceless stint gets no role; a QUALI stint keeps QUALI for its first segment only, and
        // the other segments take race roles by segIdx + 1.
        val roleForSegment = when {
            parentRaceId == null -> null
            parentRole == "QUALI" && segIdx == 0 ->
                "QUALI"

            else -> StintRaceRole.forRaceStintIndex(segIdx + 1).code
        }
        // Only the first segment keeps the custom name.
        val customNameForSegment =
            if (segIdx == 0) targetStint.customName else null
        val base = existing ?: SavedStintEntity(
            id = newGroupId,
            createdAt = now + segIdx
        )
        stintDao.insertOrUpdateStint(
            base.copy(
                tireType = segment.tireType,
                comment = segment.comment,
                raceId = parentRaceId,
                stintRole = roleForSegment,
                customName = customNameForSegment,
                updatedAt = now + segIdx
            )
        )
        lapDao.updateLapsStintUuid(segment.laps.map { it.id }, newGroupId)
    }

    // Renumber the race's non-qualifying stints in lap order so their role
    // labels stay consecutive after the split.
    if (parentRaceId != null) {
        val allLapsForSort = lapDao.getAllLaps()
        val stintsRaceRows = stintDao.getStintsByRaceId(parentRaceId)
        val orderedNonQuali = stintsRaceRows
            .filter { it.stintRole != "QUALI" }
            .sortedBy { stintRow ->
                // Earliest lap belonging to the stint decides its position.
                allLapsForSort
                    .filter { it.stintUuid == stintRow.id }
                    .minOfOrNull { it.id } ?: Long.MAX_VALUE
            }
        // Stints with no laps sort last via Long.MAX_VALUE; only rows whose role differs from the
        // expected one are rewritten.
        orderedNonQuali.forEachIndexed { idx, stintRow ->
            val expectedRole = StintRaceRole.forRaceStintIndex(idx + 1).code
            if (stintRow.stintRole != expectedRole) {
                stintDao.insertOrUpdateStint(
                    stintRow.copy(stintRole = expectedRole, updatedAt = now + idx)
                )
            }
        }
    }

    stintToSplit.value = null
    refreshData(
        coroutineScope,
        lapDao,
        stintDao,
        raceDao,
        savedLaps,
        uniqueTracks,
        uniqueCars,
        storageStats,
        persistentStints,
        savedRaces
    )
}
