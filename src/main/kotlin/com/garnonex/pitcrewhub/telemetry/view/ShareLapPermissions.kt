/*
 * Sends a lap's full set of shared users to the cloud and reports success or failure through
 * callbacks. It then clears the management target in both cases.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient

private suspend fun shareLapPermissions(
    displayLap: DisplayableCloudLap,
    sharedUsers: Set<String>,
    onSuccessMessage: (String) -> Unit,
    onErrorMessage: (String) -> Unit,
    onClearManagementTarget: () -> Unit
) {
    val success = CloudTelemetryApiClient.shareLap(displayLap.lap.id, sharedUsers.toList())
    if (success) {
        onSuccessMessage("Permissions updated successfully!")
    } else {
        onErrorMessage("Failed to update permissions.")
    }
    onClearManagementTarget()
}
