package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.getStorageStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads every list of the saved laps screen from the database, and the storage totals from the
 * telemetry folder. It runs in the given scope and returns at once; the track and car lists are
 * taken from the freshly loaded laps.
 */
fun refreshData(
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
): Job = coroutineScope.launch {
    val laps = lapDao.getAllLaps()
    savedLaps.value = laps
    uniqueTracks.value = laps.map { it.trackName }.filter { it.isNotBlank() }.distinct().sorted()
    uniqueCars.value = laps.map { it.carName }.filter { it.isNotBlank() }.distinct().sorted()
    persistentStints.value = stintDao.getAllStints()
    savedRaces.value = raceDao.getAllRaces()
    storageStats.value = withContext(Dispatchers.IO) { getStorageStats() }
}
