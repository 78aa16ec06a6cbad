/*
 * Switches the active driver by clearing the shown ranks, raising the rank loader, then storing
 * the user id in both services before the screen state changes.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

suspend fun setActiveProfile(
    driverService: DriverManagementService,
    p: PlayerProfileEntity,
    sonyAuthService: SonyAuthService,
    userActiveEventRanks: MutableState<List<UserActiveEventRank>>,
    isLoadingActiveRanks: MutableState<Boolean>,
    activeDriverId: MutableState<String?>,
    selectedProfile: MutableState<PlayerProfileEntity?>
) {
    // Clears the old profile's ranks so they never show beside the new profile.
    userActiveEventRanks.value = emptyList()
    isLoadingActiveRanks.value = true // Show rank loader while swapping/loading
    driverService.setActiveDriverId(p.userId)
    sonyAuthService.setActiveUserId(p.userId)
    // Set after both services hold the new id.
    activeDriverId.value = p.userId
    selectedProfile.value = p
}
