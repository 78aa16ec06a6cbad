package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Routes to Daily Races screen if session is valid, otherwise redirects to login.
 *
 * @param sonyAuthService The SonyAuthService instance to use for session validation
 */
internal suspend inline fun routeToDailyRaces(sonyAuthService: SonyAuthService, currentScreen: MutableState<AppScreen>) {
    // A null access token sends the user to Sony login instead of Daily Races.
    if (sonyAuthService.getAccessToken() != null) {
        currentScreen.value = AppScreen.DailyRaces
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
