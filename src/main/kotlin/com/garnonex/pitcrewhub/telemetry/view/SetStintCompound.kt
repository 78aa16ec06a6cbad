/*
 * Sets or clears the tire compound of a stint group and reloads the screen state. It follows the
 * same steps as the comment setter: resolve or mint the stint id, retag the laps for a new id,
 * read or create the stint row, upsert it, then refresh.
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
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.util.UuidV7
import kotlinx.coroutines.CoroutineScope

suspend fun setStintCompound(
    targetStint: SavedStintGroup,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    compound: TireCompound?,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    val now = getCurrentTimeMillis()
    // A persistent group with a blank id counts as unsaved and gets a new id.
    val targetUuid = if (targetStint.isPersistent && targetStint.stintId.isNotBlank()) {
        targetStint.stintId
    } else {
        val newUuid = UuidV7.generate()
        val lapIds = targetStint.laps.map { it.id }
        // Every lap of the group is tagged with the new id before the stint row is written, so the
        // row can be matched to its laps through their stintUuid.
        lapDao.updateLapsStintUuid(lapIds, newUuid)
        newUuid
    }
    val existing = stintDao.getStintById(targetUuid)
        ?: SavedStintEntity(id = targetUuid, createdAt = now)
    // A null compound stores null and clears tireType; copy keeps the comment and the other
    // fields.
    val updated = existing.copy(
        tireType = compound?.code,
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
