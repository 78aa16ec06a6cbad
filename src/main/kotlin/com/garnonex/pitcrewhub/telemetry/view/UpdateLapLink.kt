/*
 * Saves a video or replay link on a cloud lap. On success it swaps the returned lap data into the
 * search results, reports whether the link was set or removed, and ends editing. On failure it
 * records the error message. Saving is switched off either way.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient

private suspend fun updateLapLink(
    editing: DisplayableCloudLap,
    urlText: String,
    onSearchResultsUpdate: (List<DisplayableCloudLap>) -> Unit,
    onSearchResultsGet: () -> List<DisplayableCloudLap>,
    onSuccessMessage: (String) -> Unit,
    onClearEditing: () -> Unit,
    onSavingErrSet: (String?) -> Unit,
    onIsSavingSet: (Boolean) -> Unit
) {
    CloudTelemetryApiClient.updateLapMetadata(editing.lap.id, videoUrl = urlText).fold(
        onSuccess = { updatedDto ->
            onSearchResultsUpdate(onSearchResultsGet().map {
                // Entries are matched on the id the server returned, not on the id of the lap
                // being edited.
                if (it.lap.id == updatedDto.id) it.copy(updatedDto) else it
            })
            onSuccessMessage(if (updatedDto.videoUrl.isNullOrBlank()) "Video / replay link removed from shared lap." else "Video / replay link updated on shared lap!")
            onClearEditing()
        },
        onFailure = { err -> onSavingErrSet(err.message ?: "Failed to update link.") }
    )
    onIsSavingSet(false)
}
