/*
 * Deletes a saved race but keeps its stints. The stints are first unlinked from the race, with the
 * current time passed along, and then the race row is deleted. Afterwards the pending-delete state
 * is cleared and refreshData reloads the lap, track, car, storage, stint and race lists.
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
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteRaceAndRefresh(
    stintDao: SavedStintDao,
    race: SavedRaceEntity,
    raceDao: SavedRaceDao,
    raceToDelete: MutableState<SavedRaceEntity?>,
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
) {
    val now = getCurrentTimeMillis()
    // Unlinking runs before deletion so that no stint still refers to a race id that no longer
    // exists.
    stintDao.unlinkStintsFromRace(race.id, now)
    raceDao.deleteRace(race.id)
    // Null means no race is pending deletion any more.
    raceToDelete.value = null
    refreshData(
        coroutineScope, lapDao, stintDao, raceDao,
        savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
    )
}
