/*
 * Unlinks a lap's video by writing a null URL and a zero sync offset to the database, then
 * patching the in-memory list and closing the dialog.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity

internal suspend fun clearLapVideo(
    lapDao: SavedLapDao,
    targetLap: SavedLapEntity,
    savedLaps: MutableState<List<SavedLapEntity>>,
    showLinkVideoDialog: MutableState<Boolean>,
) {
    lapDao.updateVideoSync(targetLap.id, null, 0L)
    val updatedList = savedLaps.value.map {
        // Only the entry with the matching id changes; every other lap is kept as it is.
        if (it.id == targetLap.id) it.copy(youtubeUrl = null, videoSyncOffsetMs = 0L) else it
    }
    savedLaps.value = updatedList
    showLinkVideoDialog.value = false
}
