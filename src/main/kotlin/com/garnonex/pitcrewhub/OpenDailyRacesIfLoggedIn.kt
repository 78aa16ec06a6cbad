/*
 * Routes to the daily races screen when the Sony service returns an access token, and to the Sony
 * login screen otherwise.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

internal suspend fun openDailyRacesIfLoggedIn(
    sonyAuthService: SonyAuthService,
    currentScreen: MutableState<AppScreen>
) {
    val token = sonyAuthService.getAccessToken()
    // Only a null token counts as logged out.
    if (token != null) {
        currentScreen.value = AppScreen.DailyRaces
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
