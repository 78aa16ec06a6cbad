/*
 * Deletes one stint group together with all of its laps. For each lap it removes the telemetry
 * file, the database row and any reference-lap setting pointing at that lap, plus the cloud copy
 * if the lap is shared. It deletes the stint row only for persistent groups. Finally it drops the
 * stint from the selection, clears the pending-delete state and reloads the UI lists through
 * refreshData.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.deleteTelemetryFile
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient

import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteStintWithLaps(
    targetStint: SavedStintGroup,
    stintDao: SavedStintDao,
    selectedStintIds: SnapshotStateList<String>,
    lapDao: SavedLapDao,
    stintToDelete: MutableState<SavedStintGroup?>,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    targetStint.laps.forEach { lap ->
        deleteTelemetryFile(lap.filePath)
        lapDao.deleteLapById(lap.id)
        // Reference settings are cleared here because these laps may be in use as reference laps,
        // unlike the laps removed by clearUnreferencedLaps.
        SettingsManager.clearReferenceLapById(lap.id)
        if (!lap.sharedUuid.isNullOrBlank()) {
            try { CloudTelemetryApiClient.deleteLapBySharedUuid(lap.sharedUuid) } catch (_: Exception) {}
        }
    }
    // Only persistent groups with a non-blank id have a stint row to delete.
    if (targetStint.isPersistent && targetStint.stintId.isNotBlank()) {
        stintDao.deleteStint(targetStint.stintId)
    }
    // Removing an id that is not in the selection has no effect.
    selectedStintIds.remove(targetStint.stintId)
    stintToDelete.value = null
    refreshData(
        coroutineScope, lapDao, stintDao, raceDao,
        savedLaps, uniqueTracks, uniqueCars, storageStats,
        persistentStints, savedRaces
    )
}
