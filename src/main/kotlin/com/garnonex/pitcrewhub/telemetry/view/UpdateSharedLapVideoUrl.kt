/*
 * Builds a suspend action that sends an edited video link for a shared cloud lap and reflects the
 * result in local state. On success the returned DTO replaces its match in the shared list, a
 * local lap with the same shared UUID gets the new URL, and a message is shown; on failure only an
 * error message is set.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

internal fun UpdateSharedLapVideoUrl(
    editingLap: TelemetryLapDto,
    videoUrlInput: MutableState<String>,
    lapDao: SavedLapDao,
    sharedLapsList: MutableState<List<TelemetryLapDto>>,
    savedLaps: MutableState<List<SavedLapEntity>>,
    sharedLapsSuccessMsg: MutableState<String?>,
    sharedLapToEditVideo: MutableState<TelemetryLapDto?>,
    saveVideoUrlError: MutableState<String?>,
    isSavingVideoUrl: MutableState<Boolean>,
): suspend () -> Unit {
    return {
        val lapId = editingLap.id
        val url = videoUrlInput.value
        val result = CloudTelemetryApiClient.updateLapMetadata(lapId, url)
        result.onSuccess { updatedDto ->
            sharedLapsList.value = sharedLapsList.value.map {
                // Matching by id swaps only that entry and keeps the order of the rest.
                if (it.id == updatedDto.id) updatedDto else it
            }
            // Mirror the new video URL into any local lap that shares this cloud lap's UUID,
            // then reload the local laps.
            savedLaps.value.find {
                // The blank check stops a local lap with no shared UUID from matching a DTO whose
                // UUID is also null.
                !it.sharedUuid.isNullOrBlank() && it.sharedUuid == updatedDto.sharedUuid
            }?.let { localLap ->
                lapDao.updateVideoSync(localLap.id, updatedDto.videoUrl, localLap.videoSyncOffsetMs)
                savedLaps.value = lapDao.getAllLaps()
            }
            sharedLapsSuccessMsg.value = if (updatedDto.videoUrl.isNullOrBlank())
                "Video / replay link removed from shared lap."
            else
                "Video / replay link updated on shared lap!"
            sharedLapToEditVideo.value = null
        }.onFailure { e ->
            saveVideoUrlError.value = e.message ?: "Failed to update link."
        }
        // Runs after either branch, so the saving flag is cleared on success and on failure.
        isSavingVideoUrl.value = false
    }
}
