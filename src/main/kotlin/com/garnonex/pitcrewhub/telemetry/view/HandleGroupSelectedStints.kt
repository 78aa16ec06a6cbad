/*
 * Merges two or more selected stints into one new stint by creating a fresh stint row and pointing
 * every lap of the chosen stints at its id. Tire type and comment are copied from the first
 * selected stint that has a non-blank value. The stint must be inserted before the laps are
 * updated. Afterwards the selection is cleared, selection mode is turned off, and the shared state
 * lists are reloaded through refreshData.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.util.UuidV7
import kotlinx.coroutines.CoroutineScope

suspend fun handleGroupSelectedStints(
    selectedStintIds: SnapshotStateList<String>,
    historyStints: List<SavedStintGroup>,
    stintDao: SavedStintDao,
    lapDao: SavedLapDao,
    isStintSelectionMode: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    // With fewer than two ids there is nothing to merge, so nothing is written and selection mode
    // stays on.
    if (selectedStintIds.size < 2) return
    
    // Only stints present in historyStints take part; a selected id with no matching group
    // contributes no laps.
    val selectedStints = historyStints.filter { it.stintId in selectedStintIds }
    val allLapIds = selectedStints.flatMap { it.laps }.map { it.id }
    
    val newUuid = UuidV7.generate()
    val now = getCurrentTimeMillis()
    
    // Pick tire type and comment from the first stint that has them
    val tireType = selectedStints.firstNotNullOfOrNull { it.tireType?.takeIf { t -> t.isNotBlank() } }
    // Blank strings count as missing, so a stint with an empty comment is skipped; if no stint has
    // one, the value is null.
    val comment = selectedStints.firstNotNullOfOrNull { it.comment?.takeIf { c -> c.isNotBlank() } }
    
    val newStint = SavedStintEntity(
        id = newUuid,
        tireType = tireType,
        comment = comment,
        createdAt = now,
        updatedAt = now
    )
    
    // The new stint row is written before any lap references its id.
    stintDao.insertOrUpdateStint(newStint)
    lapDao.updateLapsStintUuid(allLapIds, newUuid)
    
    selectedStintIds.clear()
    isStintSelectionMode.value = false
    // Reloads the state lists from the database so the UI reflects the merged stint.
    refreshData(coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
}
