package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

suspend fun reloadDrivers(
    driverService: DriverManagementService,
    savedDrivers: MutableState<List<PlayerProfileEntity>>,
    activeDriverId: MutableState<String?>
) {
    savedDrivers.value = driverService.getAllSavedDrivers()
    activeDriverId.value = driverService.getActiveDriverId()
}
