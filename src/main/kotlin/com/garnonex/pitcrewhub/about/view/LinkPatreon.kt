package com.garnonex.pitcrewhub.about.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.auth.PatreonAuthService
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import com.garnonex.pitcrewhub.readSessionToken

/**
 * Starts Patreon linking for a user who is already signed in, and returns when polling ends or a
 * step fails. Without a session token, it only raises the login-required dialog.
 */
suspend fun linkPatreon(
    uriHandler: UriHandler,
    showDiscordLoginRequiredDialog: MutableState<Boolean>,
    isLinking: MutableState<Boolean>,
    patreonStatus: MutableState<PatreonStatus>
) {
    // 1. Read the session token
    val sessionToken = readSessionToken()
    // If they are not logged in natively, tell them to log in first!
    if (sessionToken.isNullOrBlank()) {
        showDiscordLoginRequiredDialog.value = true
        return
    }
    // This is set only after the token check, so the dialog path never shows a linking state.
    isLinking.value = true
    try {
        // 2. Fetch the Patreon API Client Id
        val clientId = PatreonApiClient.fetchPatreonClientId() ?: return

        // 3. Generate a secure cryptographically unique state string
        val newState = generateSecureOAuthState()
        // 4. Register the state for this session
        val registered = PatreonApiClient.registerPatreonState(sessionToken, newState)
        // If the state is not registered, the browser is never opened and the status stays as it
        // was.
        if (registered) {
            // 5. Build the Patreon authorization URL
            val authUrl = PatreonAuthService.buildAuthorizationUrl(clientId, newState)
            // 6. Open the browser to the Patreon authorization page
            uriHandler.openUri(authUrl)
            // 7. Poll for the membership data
            val resultProfile = PatreonApiClient.pollAuthStatus(newState)
            // A null poll result keeps the earlier status rather than clearing it.
            if (resultProfile != null) {
                patreonStatus.value = resultProfile
            }
        }
    } catch (e: Exception) {
        // Linking failed; the current status is kept
    } finally {
        // This runs on every exit, including the early return when no client id comes back.
        isLinking.value = false
    }
}
