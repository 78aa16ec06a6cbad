package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

/**
 * Validates a stored Discord session token against the backend.
 *
 * If the token is invalid or expired, clears local session data and redirects
 * to the Auth screen. On network problems, keeps the cached session.
 * On success, refreshes locally cached user metadata (username/avatar/etc.) from
 * the backend response.
 *
 * @param token The stored token to validate
 */
internal suspend inline fun validateStoredSession(
    token: String,
    crossinline fetchProStatus: () -> Unit,
    currentScreen: MutableState<AppScreen>
) {
    // Each result leaves the session in a different state: refreshed, cleared, or left untouched.
    when (val result = validateSession(token)) {
        is SessionValidationResult.Success -> {
            // Only the profile fields are rewritten from the response, and a null avatar URL is
            // stored as an empty string.
            saveSession(
                sessionToken = token, // Keep the existing token
                username = result.user.username,
                avatarUrl = result.user.avatarUrl.orEmpty(),
                globalName = result.user.globalName,
                discordId = result.user.discordId
            )
            // Once session is validated, fetch pro status
            fetchProStatus()
        }

        is SessionValidationResult.InvalidToken -> {
            println("[WARN] Discord session token is invalid or expired on server. Clearing session.")
            // The session is cleared before switching screens, so Auth opens with no stored
            // Discord session.
            clearSession()
            currentScreen.value = AppScreen.Auth
        }

        is SessionValidationResult.NetworkError -> {
            // A network failure does not show that the token is bad, so the cached session is
            // kept.
            println("[INFO] Discord session validation network issue (${result.message}). Maintaining cached session.")
        }
    }
}
