/*
 * Decides which saved laps to delete, then removes them locally and, when a lap has a shared id,
 * from the cloud too. Laps with a generic-looking track name are removed outright. Laps at named
 * tracks are grouped by track, and only a set of fastest laps survives. Laps whose ids are in
 * activeRefLapIds are never chosen for deletion. Afterwards it prunes the telemetry directory
 * against the remaining laps' file paths, closes the confirmation and reloads the UI state through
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
import com.garnonex.pitcrewhub.pruneTelemetryDirectory
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun pruneUnusedSavedLaps(
    lapDao: SavedLapDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    activeRefLapIds: Set<Long>,
    getLapFuelFraction: (SavedLapEntity) -> Float,
    showPruneConfirm: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    stintDao: SavedStintDao,
    raceDao: SavedRaceDao,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>
) {
    // Grouping uses the exact track name string, so names that differ only in case form separate
    // groups.
    val identifiedLapsByTrack = mutableMapOf<String, MutableList<SavedLapEntity>>()
    val lapsToDelete = mutableListOf<SavedLapEntity>()
    val trackRegex = "^Track\\s+\\d+".toRegex(RegexOption.IGNORE_CASE)

    for (lap in savedLaps.value) {
        // A blank name or a name such as "Track 12" counts as unnamed, and such laps get no
        // per-track keep quota.
        val isUnnamed = lap.trackName.isBlank() ||
            lap.trackName.equals("Unknown Track", ignoreCase = true) ||
            lap.trackName.contains(trackRegex) ||
            lap.trackName.startsWith("Track ", ignoreCase = true)

        if (isUnnamed) {
            if (lap.id !in activeRefLapIds) {
                lapsToDelete.add(lap)
            }
            continue
        }

        identifiedLapsByTrack.getOrPut(lap.trackName) { mutableListOf() }.add(lap)
    }

    for (lapsAtTrack in identifiedLapsByTrack.values) {
        val keptForTrack = mutableSetOf<SavedLapEntity>()

        // Reference laps are kept even when they are invalid or fall outside the quotas below.
        keptForTrack.addAll(lapsAtTrack.filter { it.id in activeRefLapIds })
        // Skip out-laps (except time trials and lap 0) and laps without a valid time
        val validLaps = lapsAtTrack.filter {
            !((it.lapNumber < 2 && !it.isTimeTrial && it.lapNumber != 0) || it.lapTimeMillis <= 0L)
        }

        // A fuel fraction of (almost) 1.0 means the lap was driven with infinite fuel
        val infiniteFuelLaps = validLaps
            .filter { getLapFuelFraction(it) >= 0.995f }
            .sortedWith(
                compareBy<SavedLapEntity> { it.lapTimeMillis }
                    .thenBy { it.date }
            )

        val fuelEnabledLaps = validLaps
            .filter { getLapFuelFraction(it) < 0.995f }
            .sortedWith(
                compareBy<SavedLapEntity> { it.lapTimeMillis }
                    .thenBy { it.date }
            )

        // Both lists are ordered by lap time, then date, so the first lap seen for each car is
        // that car's fastest. For example, five infinite-fuel laps from car A and one slow lap
        // from car B keep A's top three plus B's lap.
        keptForTrack.addAll(infiniteFuelLaps.take(3))
        val bestInfiniteByCar = mutableMapOf<String, SavedLapEntity>()
        for (lap in infiniteFuelLaps) {
            if (lap.carName !in bestInfiniteByCar) {
                bestInfiniteByCar[lap.carName] = lap
            }
        }
        keptForTrack.addAll(bestInfiniteByCar.values)

        keptForTrack.addAll(fuelEnabledLaps.take(3))
        val bestFuelEnabledByCar = mutableMapOf<String, SavedLapEntity>()
        for (lap in fuelEnabledLaps) {
            if (lap.carName !in bestFuelEnabledByCar) {
                bestFuelEnabledByCar[lap.carName] = lap
            }
        }
        keptForTrack.addAll(bestFuelEnabledByCar.values)

        // Every lap at the track that was not kept above is queued for deletion, including the
        // invalid laps filtered out earlier.
        for (lap in lapsAtTrack) {
            if (lap !in keptForTrack && lap.id !in activeRefLapIds) {
                lapsToDelete.add(lap)
            }
        }
    }

    val finalLapsToDelete = lapsToDelete.filter { it.id !in activeRefLapIds }

    // The local row is deleted before the cloud call, and the empty catch keeps a cloud failure
    // from stopping the remaining deletions.
    for (lap in finalLapsToDelete) {
        lapDao.deleteLapById(lap.id)
        if (!lap.sharedUuid.isNullOrBlank()) {
            try {
                CloudTelemetryApiClient.deleteLapBySharedUuid(lap.sharedUuid)
            } catch (e: Exception) { }
        }
    }

    // This is read after the deletions, so the set holds only the file paths of laps still stored.
    val dbFiles = lapDao.getAllLaps().map { it.filePath }.toSet()
    pruneTelemetryDirectory(dbFiles)
    showPruneConfirm.value = false

    // Runs last, so the reloaded lists reflect every deletion above.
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
        savedRaces
    )
}
