package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Handles logout flow for Sony authentication.
 *
 * Clears both Sony and Discord session data and navigates to Auth screen.
 *
 * @param sonyAuthService The SonyAuthService instance to use for clearing session
 */
internal suspend inline fun logoutSony(sonyAuthService: SonyAuthService, currentScreen: MutableState<AppScreen>) {
    // The Sony session is cleared first, then Discord, and the screen changes only after both are
    // gone.
    sonyAuthService.clearSession()
    clearSession() // Also clear Discord session
    currentScreen.value = AppScreen.Auth
}
