/*
 * Deletes every saved lap whose id is not in activeRefLapIds. For each one it removes the
 * telemetry file and the database row, and also the cloud copy if the lap has a shared UUID. It
 * then removes leftover files, closes the confirmation dialog and reloads all UI state through
 * refreshData.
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
import com.garnonex.pitcrewhub.deleteTelemetryFile
import com.garnonex.pitcrewhub.pruneTelemetryDirectory
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient

import kotlinx.coroutines.CoroutineScope

internal suspend fun clearUnreferencedLaps(
    lapDao: SavedLapDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    activeRefLapIds: Set<Long>,
    showClearAllConfirm: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    // Candidates come from the in-memory savedLaps list, not from a database query, so only laps
    // loaded by the last refresh are considered.
    val lapsToDelete = savedLaps.value
        .filter { it.id !in activeRefLapIds }
    lapsToDelete.forEach { lap ->
        deleteTelemetryFile(lap.filePath)
        lapDao.deleteLapById(lap.id)
        if (!lap.sharedUuid.isNullOrBlank()) {
            // Cloud errors are swallowed so that one failed remote delete does not stop the
            // remaining local deletions.
            try { CloudTelemetryApiClient.deleteLapBySharedUuid(lap.sharedUuid) } catch (_: Exception) {}
        }
    }
    // Prune telemetry files that no remaining lap record points to.
    val remainingPaths = lapDao.getAllLaps().map { it.filePath }.toSet()
    // The path set is read after the deletions, so only files belonging to surviving records are
    // kept.
    pruneTelemetryDirectory(remainingPaths)
    // The dialog closes before the refresh runs, so it does not stay open while the lists reload.
    showClearAllConfirm.value = false
    refreshData(
        coroutineScope, lapDao, stintDao, raceDao,
        savedLaps, uniqueTracks, uniqueCars, storageStats,
        persistentStints, savedRaces
    )
}
