package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

/**
 * Reads the saved drivers, then the active driver, from the driver service into the app's states.
 */
suspend fun reloadDriversTask(
    driverService: DriverManagementService,
    savedDrivers: MutableState<List<PlayerProfileEntity>>,
    activeDriverId: MutableState<String?>
) {
    savedDrivers.value = driverService.getAllSavedDrivers()
    activeDriverId.value = driverService.getActiveDriverId()
}
