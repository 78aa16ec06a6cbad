/*
 * Picks the first screen after launch. The Sony login screen is shown only when there is neither a
 * saved PS stats session nor any saved driver; otherwise the GT stats screen is shown.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity

suspend fun routeAfterLaunch(
    sonyAuthService: SonyAuthService,
    savedDriversDelegate: MutableState<List<PlayerProfileEntity>>,
    currentScreenDelegate: MutableState<AppScreen>
) {
    val hasPsStatsSession = sonyAuthService.hasSavedSessionOrCredentials()
    val hasLiveToolsSession = savedDriversDelegate.value.isNotEmpty()

    // Either source alone is enough to skip login.
    if (!hasPsStatsSession && !hasLiveToolsSession) {
        currentScreenDelegate.value = AppScreen.SonyLogin
        return
    }

    currentScreenDelegate.value = AppScreen.GtStats
}
