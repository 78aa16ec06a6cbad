/*
 * Removes a list of saved laps from disk, the database and, for shared laps, the cloud. It then
 * prunes the telemetry directory against the laps still stored, clears the confirmation flag and
 * reloads the screen's state holders through refreshData.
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

class PreviousPatchLapsDeleter(
    private val previousPatchLaps: List<SavedLapEntity>,
    private val lapDao: SavedLapDao,
    private var showDeletePreviousPatchesConfirm: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val stintDao: SavedStintDao,
    private val raceDao: SavedRaceDao,
    private var savedLaps: MutableState<List<SavedLapEntity>>,
    private var uniqueTracks: MutableState<List<String>>,
    private var uniqueCars: MutableState<List<String>>,
    private var storageStats: MutableState<StorageStats>,
    private var persistentStints: MutableState<List<SavedStintEntity>>,
    private var savedRaces: MutableState<List<SavedRaceEntity>>
) {
    /**
     * Laps are deleted one at a time. An exception from the file or DAO deletion is not caught, so
     * it ends invoke before the pruning, the flag reset and the refresh run.
     */
    suspend operator fun invoke() {
        previousPatchLaps.forEach { entity ->
            deleteTelemetryFile(entity.filePath)
            lapDao.deleteLapById(entity.id)
            // Null and blank shared ids are skipped, which is what makes the non-null assertion
            // below hold.
            if (!entity.sharedUuid.isNullOrBlank()) {
                try {
                    // Any cloud error is swallowed, so one failed upload deletion does not stop
                    // the remaining laps.
                    CloudTelemetryApiClient.deleteLapBySharedUuid(entity.sharedUuid!!)
                } catch (e: Exception) {
                    // Cloud removal is best effort; the local lap is already gone
                }
            }
        }
        // The laps are re-read after all deletions, so the keep-set holds only surviving laps. If
        // the list to delete is empty, every current lap's path is kept.
        val allLeft = lapDao.getAllLaps()
        val keepPaths = allLeft.map { it.filePath }.toSet()
        pruneTelemetryDirectory(keepPaths)
        showDeletePreviousPatchesConfirm.value = false
        refreshData(coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
    }
}
