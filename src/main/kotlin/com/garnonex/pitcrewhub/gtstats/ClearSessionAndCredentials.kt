package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Simple sign out - clears the login session and the active driver,
 * then notifies the caller to update credentials.
 */
suspend fun clearSessionAndCredentials(
    sonyAuthService: SonyAuthService,
    driverService: DriverManagementService,
    onUpdateCredentials: () -> Unit,
    activeDriverId: MutableState<String?>
) {
    // Clear login session
    sonyAuthService.clearSession()
    
    // Clear active driver
    driverService.setActiveDriverId("")
    // The shared state is cleared here as well as in the service, before onUpdateCredentials runs,
    // so the caller does not see the old driver.
    activeDriverId.value = null
    
    // Notify caller to update credentials
    onUpdateCredentials()
}
