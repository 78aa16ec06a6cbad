/*
 * Stores a lap's video URL together with the sync offset currently held in Compose state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.appDatabase

suspend fun saveVideoSyncOffset(
    lap: SavedLapEntity,
    cleanedUrl: String,
    videoSyncOffsetMs: MutableState<Long>,
) {
    appDatabase.savedLapDao().updateVideoSync(
        lap.id,
        cleanedUrl,
        videoSyncOffsetMs.value,
    )
}
