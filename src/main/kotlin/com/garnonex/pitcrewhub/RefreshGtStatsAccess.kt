/*
 * Does the same token check as openGtStatsIfLoggedIn: GtStats when a token exists, otherwise the
 * Sony login screen.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

internal suspend fun refreshGtStatsAccess(
    sonyAuthService: SonyAuthService,
    currentScreen: MutableState<AppScreen>
) {
    val token = sonyAuthService.getAccessToken()
    if (token != null) {
        currentScreen.value = AppScreen.GtStats
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
