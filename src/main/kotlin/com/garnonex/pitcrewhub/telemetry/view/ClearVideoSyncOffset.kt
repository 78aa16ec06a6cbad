/*
 * Unlinks a saved lap's video by storing a null URL and a zero offset.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.appDatabase

suspend fun clearVideoSyncOffset(lap: SavedLapEntity) {
    appDatabase.savedLapDao().updateVideoSync(lap.id, null, 0L)
}
