/*
 * Clears the Sony and local sessions and returns to the auth screen, leaving the username and
 * tester state untouched.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

suspend fun signOutToAuthScreen(
    sonyAuthService: SonyAuthService,
    currentScreenDelegate: MutableState<AppScreen>
) {
    sonyAuthService.clearSession()
    clearSession()
    currentScreenDelegate.value = AppScreen.Auth
}
