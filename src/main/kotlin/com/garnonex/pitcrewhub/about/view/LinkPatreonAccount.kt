/*
 * Links a Patreon account to the Discord session through an OAuth browser round trip. It first
 * needs a session token, then sets isLinking for the attempt, fetches the client id and registers
 * a fresh state value. After that it opens the authorization page and polls by that state, storing
 * any status the poll returns.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.auth.PatreonAuthService
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus

suspend fun linkPatreonAccount(
    uriHandler: UriHandler,
    showDiscordLoginRequiredDialog: MutableState<Boolean>,
    isLinking: MutableState<Boolean>,
    patreonStatus: MutableState<PatreonStatus>
) {
    val discordToken = readSessionToken()
    // The token is needed to register the state, so a missing or blank one shows the dialog and
    // leaves isLinking unchanged.
    if (discordToken.isNullOrBlank()) {
        showDiscordLoginRequiredDialog.value = true
        return
    }

    isLinking.value = true
    try {
        val clientId = PatreonApiClient.fetchPatreonClientId() ?: return
        val state = generateSecureOAuthState()

        val registered = PatreonApiClient.registerPatreonState(discordToken, state)
        if (!registered) return

        val authUrl = PatreonAuthService.buildAuthorizationUrl(clientId, state)
        uriHandler.openUri(authUrl)

        val updatedProfile = PatreonApiClient.pollAuthStatus(state)
        if (updatedProfile != null) {
            patreonStatus.value = updatedProfile
        }
    } catch (e: Exception) {
        // Linking failures are ignored; the linking flag is reset below
    } finally {
        isLinking.value = false
    }
}
