/*
 * Links a video path to a lap, saves it in the database, updates the matching in-memory entry and
 * closes the link dialog.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity

internal suspend fun linkLapVideo(
    lapDao: SavedLapDao,
    targetLap: SavedLapEntity,
    cleanedPath: String,
    savedLaps: MutableState<List<SavedLapEntity>>,
    showLinkVideoDialog: MutableState<Boolean>,
) {
    // Passing the lap's current offset keeps any earlier video alignment instead of resetting it
    // to zero.
    lapDao.updateVideoSync(targetLap.id, cleanedPath, targetLap.videoSyncOffsetMs)
    val updatedList = savedLaps.value.map { if (it.id == targetLap.id) it.copy(youtubeUrl = cleanedPath) else it }
    savedLaps.value = updatedList
    showLinkVideoDialog.value = false
}
