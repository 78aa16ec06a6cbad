package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * Updates the lap's video link (same DB write as [linkLapVideo]), then reloads the lap list and
 * immediately starts replay.
 */
internal suspend fun linkLapVideoAndReplay(
    lapDao: SavedLapDao,
    targetLap: SavedLapEntity,
    cleanedPath: String,
    triggerReplayLapWithVideo: (SavedLapEntity) -> Unit,
    savedLaps: MutableState<List<SavedLapEntity>>,
    showLinkVideoDialog: MutableState<Boolean>,
) {
    // Only the path changes; the lap's current sync offset is written back unchanged.
    lapDao.updateVideoSync(targetLap.id, cleanedPath, targetLap.videoSyncOffsetMs)
    val updatedList = savedLaps.value.map { if (it.id == targetLap.id) it.copy(youtubeUrl = cleanedPath) else it }
    savedLaps.value = updatedList
    showLinkVideoDialog.value = false
    // Replay gets a copy with the new path, since targetLap still holds the old one.
    triggerReplayLapWithVideo(targetLap.copy(youtubeUrl = cleanedPath))
}
