package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Routes to GT7 Stats screen if session is valid, otherwise redirects to login.
 *
 * @param sonyAuthService The SonyAuthService instance to use for session validation
 */
internal suspend inline fun routeToGtStats(sonyAuthService: SonyAuthService, currentScreen: MutableState<AppScreen>) {
    // A null access token sends the user to Sony login instead of GT7 Stats.
    if (sonyAuthService.getAccessToken() != null) {
        currentScreen.value = AppScreen.GtStats
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
