/*
 * Runs a browser-based Discord sign-in from a coroutine and mirrors its progress into Compose
 * state. A random nonce is saved and sent in the authorization URL, then that same nonce is polled
 * for up to 60 seconds. A returned session token is persisted and published, and guilds are
 * reloaded if the browse-all view is active. The finally block clears the busy flag and job handle
 * on success, timeout, failure or cancellation.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.discordAuthUrl
import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.pollAuthStatus
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun runDiscordAuth(
    uriHandler: UriHandler,
    isAuthenticating: MutableState<Boolean>,
    authRemainingSeconds: MutableState<Int>,
    sessionToken: MutableState<String?>,
    isBrowsingAll: MutableState<Boolean>,
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>,
    connectError: MutableState<String?>,
    authJob: MutableState<Job?>
) {
    isAuthenticating.value = true
    authRemainingSeconds.value = 60
    try {
        val nonce = generateSecureOAuthState()
        saveState(nonce)
        uriHandler.openUri(discordAuthUrl(nonce))
        // Each value the callback receives goes into authRemainingSeconds, so the UI countdown
        // starts from the 60 set above.
        val authResult = pollAuthStatus(nonce, 60) { authRemainingSeconds.value = it }

        // A null result, or one without a token, leaves the session untouched and sets no error.
        if (authResult?.sessionToken != null) {
            val effectiveUsername = authResult.username ?: "User"
            val effectiveAvatarUrl = authResult.avatarUrl ?: ""

            saveSession(
                sessionToken = authResult.sessionToken,
                username = effectiveUsername,
                avatarUrl = effectiveAvatarUrl,
                globalName = authResult.globalName,
                discordId = authResult.discordId
            )
            sessionToken.value = authResult.sessionToken
            if (isBrowsingAll.value) {
                refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
            }
        }
    } catch (e: CancellationException) {
        // Cancelled auth is not an error; only the state below is reset.
    } catch (e: Exception) {
        // Failures other than cancellation are shown through connectError with the exception
        // message.
        connectError.value = "Authentication error: ${e.message}"
    } finally {
        isAuthenticating.value = false
        authJob.value = null
    }
}
