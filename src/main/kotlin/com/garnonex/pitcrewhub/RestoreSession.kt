/*
 * Checks a stored session token with validateSession and updates the caller's Compose state from
 * the result. A valid token is saved again with fresh user details and the username is set. A
 * rejected token drops the user to a guest session and raises the superseded dialog. A network
 * failure leaves every state as it was.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

private suspend fun restoreSession(
    token: String,
    fetchProStatus: () -> Unit,
    currentUsernameDelegate: MutableState<String?>,
    isServerTesterDelegate: MutableState<Boolean>,
    showSessionSupersededDialogDelegate: MutableState<Boolean>
) {
    // Each branch writes only the states it names. The tester flag is set to true here but never
    // cleared, so an earlier true value survives.
    when (val result = validateSession(token)) {
        is SessionValidationResult.Success -> {
            // Valid session - restore user info
            val validation = result.user
            saveSession(
                sessionToken = token,
                username = validation.username,
                avatarUrl = validation.avatarUrl ?: "",
                globalName = validation.globalName,
                discordId = validation.discordId
            )
            currentUsernameDelegate.value = validation.username

            // Check if user is in Tester Group
            if (TestGroupManager.isTesterOrDeveloper(validation.username)) {
                isServerTesterDelegate.value = true
            }

            fetchProStatus()
        }
        is SessionValidationResult.InvalidToken -> {
            // Session invalidated (logged in on another device)
            println("[WARN] Discord session token invalidated (logged in on another device). Switching to Guest.")
            // The old session is cleared before the guest session is saved, so the guest entry
            // replaces it.
            clearSession()
            saveGuestSession("Guest")
            currentUsernameDelegate.value = "Guest"
            showSessionSupersededDialogDelegate.value = true
        }
        is SessionValidationResult.NetworkError -> {
            // Network error - keep the cached session
            println("[INFO] Discord session validation network issue (${result.message}). Maintaining cached session.")
        }
    }
}
