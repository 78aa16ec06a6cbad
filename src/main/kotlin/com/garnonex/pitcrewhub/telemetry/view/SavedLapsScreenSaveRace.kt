/*
 * Saves a race made from the history stints that have a role assignment, then links each of those
 * stints to the new race row. Stints that are not yet persisted get an id before linking, and so
 * do persistent ones whose id is blank. After every write, the stint selection state is reset, the
 * view is switched, and the screen's lists are reloaded.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.util.UuidV7

import kotlinx.coroutines.CoroutineScope

suspend fun saveRaceWithStints(
    historyStints: List<SavedStintGroup>,
    raceTitle: String,
    finishPosition: Int?,
    notes: String?,
    videoUrl: String?,
    qualiVideoUrl: String?,
    raceDao: SavedRaceDao,
    selectedStintIds: SnapshotStateList<String>,
    assignments: Map<String, String>,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    isStintSelectionMode: MutableState<Boolean>,
    historySubView: MutableState<Int>,
    coroutineScope: CoroutineScope,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    val now = getCurrentTimeMillis()
    // Only stints with an entry in assignments are saved. If there are none, the race is still
    // inserted, with zero laps.
    val assignedStints = historyStints.filter { assignments.containsKey(it.stintId) }
    
    // Track and car come from the first assigned stint only. Both become empty strings when
    // nothing is assigned.
    val trackName = assignedStints.firstOrNull()?.trackName ?: ""
    val carName = assignedStints.firstOrNull()?.carName ?: ""
    val totalLaps = assignedStints.sumOf { it.laps.size }
    // The race date is the earliest stint start. For example, starts of 1000 and 500 give 500.
    val raceDate = assignedStints.minOfOrNull { it.startDate } ?: now
    
    val race = SavedRaceEntity(
        name = raceTitle,
        trackName = trackName,
        carName = carName,
        raceDate = raceDate,
        finishPosition = finishPosition,
        totalLaps = totalLaps,
        notes = notes,
        videoUrl = videoUrl,
        qualiVideoUrl = qualiVideoUrl,
        createdAt = now
    )
    
    // The id returned here is stamped onto every linked stint, so the race must be inserted before
    // the loop.
    val raceId = raceDao.insertRace(race)
    
    for (stint in assignedStints) {
        val role = assignments[stint.stintId] ?: "RACE_STINT_1"
        
        // Stints not yet persisted get a fresh UUID, which is written onto their laps
        val stintUuid = if (stint.isPersistent && !stint.stintId.isBlank()) {
            // A persistent stint keeps its existing id, so its laps are left untouched.
            stint.stintId
        } else {
            val newUuid = UuidV7.generate()
            val lapIds = stint.laps.map { it.id }
            lapDao.updateLapsStintUuid(lapIds, newUuid)
            newUuid
        }
        
        val existingStint = stintDao.getStintById(stintUuid)
        // An existing row keeps its other fields and only gets the race link, role and update
        // time. Otherwise a new entity is built from just the id and createdAt.
        val updatedStint = (existingStint ?: SavedStintEntity(id = stintUuid, createdAt = now)).copy(
            raceId = raceId,
            stintRole = role,
            updatedAt = now
        )
        stintDao.insertOrUpdateStint(updatedStint)
    }
    
    selectedStintIds.clear()
    isStintSelectionMode.value = false
    historySubView.value = 1
    
    // The reload runs after all inserts, so the refreshed lists include the new race and its stint
    // links.
    refreshData(coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
}
