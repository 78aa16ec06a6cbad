/*
 * Clears both the Sony session and the local session, then resets the username to null, clears the
 * tester flag and returns to the auth screen.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

suspend fun signOut(
    sonyAuthService: SonyAuthService,
    currentUsernameDelegate: MutableState<String?>,
    isServerTesterDelegate: MutableState<Boolean>,
    currentScreenDelegate: MutableState<AppScreen>
) {
    sonyAuthService.clearSession()
    clearSession()
    currentUsernameDelegate.value = null
    isServerTesterDelegate.value = false
    currentScreenDelegate.value = AppScreen.Auth
}
