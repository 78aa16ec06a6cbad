/*
 * Click handler that selects a lap for management and starts loading its share data in the
 * background.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ManageLapClick(
    private val displayLap: DisplayableCloudLap,
    private val coroutineScope: CoroutineScope,
    private val lapToManage: MutableState<DisplayableCloudLap?>,
    private val lap: TelemetryLapDto,
    private val isLoadingShares: MutableState<Boolean>,
    private val friends: MutableState<List<UserSearchDto>>,
    private val currentShares: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // The selection is stored at once, so it is visible before the friends and shares arrive
        // from the coroutine launched in the given scope.
        lapToManage.value = displayLap
        coroutineScope.launch {
            loadShares(lap, isLoadingShares, friends, currentShares)
        }
    }
}
