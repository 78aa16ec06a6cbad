/*
 * Builds a suspend action that renames a track across saved laps and then reloads all view state
 * from the DAOs. The returned lambda reads the typed name only when it runs, writes it through the
 * lap DAO, clears trackToRename to close the rename target, and finally passes every DAO and state
 * holder to refreshData.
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
import kotlinx.coroutines.CoroutineScope

internal fun RenameTrack(
    old: String,
    newTrackNameInput: MutableState<String>,
    trackToRename: MutableState<String?>,
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
): suspend () -> Unit {
    return {
        // Trimming means an input of "  Spa " renames the track to "Spa".
        val new = newTrackNameInput.value.trim()
        lapDao.updateTrackName(old, new)
        // Cleared before the refresh, so the target is already gone when the lists reload.
        trackToRename.value = null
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
            savedRaces,
        )
    }
}
