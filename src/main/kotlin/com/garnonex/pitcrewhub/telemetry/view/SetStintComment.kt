/*
 * Saves a comment on a stint group, then reloads the screen state. The stint id comes from the
 * group, or for an unsaved group a new id is minted and written onto its laps first. The stint row
 * is then read or created, given the comment and upserted, and refreshData repopulates every
 * passed MutableState.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.util.UuidV7
import kotlinx.coroutines.CoroutineScope

suspend fun setStintComment(
    targetStint: SavedStintGroup,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    newComment: String,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    // One timestamp serves as createdAt for a new row and as updatedAt, so both match on first
    // save.
    val now = getCurrentTimeMillis()
    val targetUuid = if (targetStint.isPersistent && targetStint.stintId.isNotBlank()) {
        // Existing stint — comment an existing stint directly.
        targetStint.stintId
    } else {
        // Stint without a stored id. Mint a new UUIDv7 and tag its laps with it.
        val newUuid = UuidV7.generate()
        val lapIds = targetStint.laps.map { it.id }
        lapDao.updateLapsStintUuid(lapIds, newUuid)
        newUuid
    }
    // A missing row, as for a freshly minted id, is built from id and createdAt only; copy keeps
    // any other stored fields such as tireType.
    val existing = stintDao.getStintById(targetUuid)
        ?: SavedStintEntity(id = targetUuid, createdAt = now)
    val updated = existing.copy(
        comment = newComment,
        updatedAt = now
    )
    stintDao.insertOrUpdateStint(updated)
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
