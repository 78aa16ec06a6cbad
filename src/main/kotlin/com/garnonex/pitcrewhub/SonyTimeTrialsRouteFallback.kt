package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Routes to Time Trials screen if session is valid, otherwise redirects to login
 * (same behavior as the regular route).
 *
 * @param sonyAuthService The SonyAuthService instance to use for session validation
 */
internal suspend inline fun routeToTimeTrialsFallback(sonyAuthService: SonyAuthService, currentScreen: MutableState<AppScreen>) {
    // This uses the same check and targets as routeToTimeTrials, so a routing change there should
    // be matched here.
    if (sonyAuthService.getAccessToken() != null) {
        currentScreen.value = AppScreen.TimeTrials
    } else {
        currentScreen.value = AppScreen.SonyLogin
    }
}
