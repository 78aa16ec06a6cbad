/*
 * Clears the Sony session and then the other session, and only after both calls return switches
 * the screen to Auth.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService

internal suspend fun clearSessionThenShowAuth(
    sonyAuthService: SonyAuthService,
    currentScreen: MutableState<AppScreen>
) {
    sonyAuthService.clearSession()
    clearSession()
    currentScreen.value = AppScreen.Auth
}
