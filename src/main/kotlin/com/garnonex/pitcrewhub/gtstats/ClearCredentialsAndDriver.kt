/*
 * Signs the user out: clears the Sony auth session, resets the active driver both in storage and
 * in Compose state, and tells the caller no credentials tab is targeted.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyAuthTargetTab
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

private suspend fun clearCredentialsAndDriver(
    sonyAuthService: SonyAuthService,
    driverService: DriverManagementService,
    onUpdateCredentials: (SonyAuthTargetTab?) -> Unit,
    activeDriverId: MutableState<String?>
) {
    sonyAuthService.clearSession()
    // An empty id clears the stored active driver
    driverService.setActiveDriverId("")
    // The Compose state is reset as well, so anything reading activeDriverId sees null right away.
    activeDriverId.value = null
    onUpdateCredentials(null)
}
