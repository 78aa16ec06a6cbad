/*
 * Saves edits to a race's title, notes, position and video links. It then clears raceToEdit and
 * reloads every list state through refreshData, so the screen shows the stored values.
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

internal suspend fun updateRaceInfoAndRefresh(
    raceDao: SavedRaceDao,
    race: SavedRaceEntity,
    editedTitle: MutableState<String>,
    editedNotes: MutableState<String>,
    editedPositionText: MutableState<String>,
    editedVideoUrl: MutableState<String>,
    editedQualiVideoUrl: MutableState<String>,
    raceToEdit: MutableState<SavedRaceEntity?>,
    coroutineScope: CoroutineScope,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
) {
    // The title is always trimmed and saved, even when blank. Notes and both URLs become null when
    // blank and are trimmed otherwise. Position text that does not parse as an Int stores null:
    // "3" stores 3, but "3rd" or "" store null. toIntOrNull does not trim, so " 3" also gives
    // null.
    raceDao.updateRaceInfo(
        race.id,
        editedTitle.value.trim(),
        editedNotes.value.takeIf { it.isNotBlank() }?.trim(),
        editedPositionText.value.toIntOrNull(),
        editedVideoUrl.value.takeIf { it.isNotBlank() }?.trim(),
        editedQualiVideoUrl.value.takeIf { it.isNotBlank() }?.trim()
    )
    // Null means no race is being edited any more.
    raceToEdit.value = null
    // The refresh runs only after the suspending update returns, so the reloaded lists include the
    // edited values.
    refreshData(
        coroutineScope, lapDao, stintDao, raceDao,
        savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
    )
}
