/*
 * Local cleanup runs before the cloud delete: the telemetry file, the database row and the
 * reference-lap setting go first. The pending-delete selection is then cleared, and refreshData is
 * given every DAO and state holder to reload the screen's lists and stats.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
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

/**
 * Deletes a lap (and its local telemetry file) then reloads the lap / stint / race
 * state.
 */
internal suspend fun deleteLapAndRefresh(
    lap: SavedLapEntity,
    lapDao: SavedLapDao,
    lapToDelete: MutableState<SavedLapEntity?>,
    coroutineScope: CoroutineScope,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    deleteTelemetryFile(lap.filePath)
    lapDao.deleteLapById(lap.id)
    // Clearing by id stops the settings from pointing at a lap that no longer exists.
    SettingsManager.clearReferenceLapById(lap.id)
    // Remove the matching server record when this lap has already been shared with the cloud.
    val insightsUuid = lap.sharedUuid
    // Laps that were never shared have a null or blank uuid, so no network call is made for them.
    if (!insightsUuid.isNullOrBlank()) {
        // Any exception from the server delete is swallowed, so the local deletion and the refresh
        // still run.
        try {
            CloudTelemetryApiClient.deleteLapBySharedUuid(insightsUuid)
        } catch (_: Exception) {
        }
    }
    // Nulled before the reload, so the deleted lap is no longer held as the pending target.
    lapToDelete.value = null
    refreshData(
        coroutineScope, lapDao, stintDao, raceDao,
        savedLaps, uniqueTracks, uniqueCars,
        storageStats, persistentStints, savedRaces
    )
}
