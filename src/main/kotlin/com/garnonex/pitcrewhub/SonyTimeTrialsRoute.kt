package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Routes to Time Trials screen if session is valid, otherwise redirects to login.
 *
 * @param sonyAuthService The SonyAuthService instance to use for session validation
 */
internal suspend inline fun routeToTimeTrials(sonyAuthService: SonyAuthService, currentScreen: MutableState<AppScreen>) {
    // Without a Sony access token, Time Trials is not shown and the user goes to Sony login.
    if (sonyAuthService.getAccessToken() != null) {
        currentScreen.value = AppScreen.TimeTrials
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
