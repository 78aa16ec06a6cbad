/*
 * Deletes a cloud lap by id, reports the outcome through callbacks, removes that lap from the
 * current search results on success, and clears the deletion target either way.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient

internal suspend fun deleteLapFromSearch(
    displayLap: DisplayableCloudLap,
    onSuccessMessage: (String) -> Unit,
    onSearchResultsUpdate: (List<DisplayableCloudLap>) -> Unit,
    onSearchResultsGet: () -> List<DisplayableCloudLap>,
    onErrorMessage: (String) -> Unit,
    onClearDeletionTarget: () -> Unit
) {
    val success = CloudTelemetryApiClient.deleteLap(displayLap.lap.id)
    if (success) {
        onSuccessMessage("Lap deleted successfully!")
        // The results are read only after the delete call returns, and every entry with that id is
        // removed.
        onSearchResultsUpdate(onSearchResultsGet().filter { it.lap.id != displayLap.lap.id })
    } else {
        onErrorMessage("Failed to delete lap.")
    }
    onClearDeletionTarget()
}
