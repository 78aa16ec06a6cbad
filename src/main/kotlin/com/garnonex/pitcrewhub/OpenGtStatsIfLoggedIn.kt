/*
 * Routes to GtStats when the Sony service returns an access token; a null token sends the user to
 * the Sony login screen.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

internal suspend fun openGtStatsIfLoggedIn(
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
