/*
 * Starts sharing a lap, signing in with Discord first if no session token is stored. With a token,
 * the lap is placed in lapToShare at once. Without one, an OAuth state is generated and saved, the
 * authorization URL is opened, and pollAuthStatus is awaited with a 60-second countdown. A
 * returned session token is saved before the lap is queued. A finally block clears the
 * authenticating flag and the job reference on every outcome.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.discordAuthUrl
import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.pollAuthStatus
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

suspend fun handleShareLap(
    uriHandler: UriHandler,
    lap: SavedLapEntity,
    isAuthenticatingWithDiscord: MutableState<Boolean>,
    authRemainingSeconds: MutableState<Int>,
    lapToShare: MutableState<SavedLapEntity?>,
    discordAuthJob: MutableState<Job?>
) {
    val currentToken = readSessionToken()
    if (currentToken != null) {
        lapToShare.value = lap
    } else {
        isAuthenticatingWithDiscord.value = true
        // The countdown starts at the same 60 passed to pollAuthStatus, and the callback then
        // overwrites it with each remaining value.
        authRemainingSeconds.value = 60
        try {
            val state = generateSecureOAuthState()
            // One state value is stored, embedded in the URL and used for polling.
            saveState(state)
            val url = discordAuthUrl(state)
            uriHandler.openUri(url)
            
            val result = pollAuthStatus(state, 60) { remaining ->
                authRemainingSeconds.value = remaining
            }
            
            // A null result or one without a token leaves lapToShare unchanged, so the share flow
            // does not begin.
            if (result != null && result.sessionToken != null) {
                // A missing username falls back to "User" and a missing avatar to an empty string.
                saveSession(
                    sessionToken = result.sessionToken,
                    username = result.username ?: "User",
                    avatarUrl = result.avatarUrl ?: "",
                    globalName = result.globalName,
                    discordId = result.discordId
                )
                lapToShare.value = lap
            }
        } catch (e: CancellationException) {
            // Cancelled authentication is swallowed; the cleanup below resets the UI state
        } catch (e: Exception) {
            // Failed authentication is swallowed; the cleanup below resets the UI state
        } finally {
            // This runs on success, failure and cancellation.
            isAuthenticatingWithDiscord.value = false
            discordAuthJob.value = null
        }
    }
}
