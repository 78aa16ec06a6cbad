/*
 * Runs one Discord sign-in attempt and reports its progress through the Compose states passed in.
 * It saves a fresh OAuth state, opens the auth URL, then polls for a result while updating the
 * countdown. Only a result that carries a session token is saved and exposed, and then the
 * voice-link dialog is shown.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

suspend fun startDiscordAuthentication(
    uriHandler: UriHandler,
    isAuthenticating: MutableState<Boolean>,
    remainingSeconds: MutableState<Int>,
    sessionToken: MutableState<String?>,
    showDiscordVoiceLinkDialog: MutableState<Boolean>,
    authJob: MutableState<Job?>,
) {
    isAuthenticating.value = true
    remainingSeconds.value = 60
    try {
        val state = generateSecureOAuthState()
        saveState(state)
        uriHandler.openUri(discordAuthUrl(state))

        // Polls with the same 60 used to start the countdown, and the callback pushes each
        // remaining-seconds value to the UI.
        val result = pollAuthStatus(state, 60) { seconds ->
            remainingSeconds.value = seconds
        }

        if (result != null && result.sessionToken != null) {
            saveSession(
                sessionToken = result.sessionToken,
                username = result.username ?: "User",
                avatarUrl = result.avatarUrl ?: "",
                globalName = result.globalName,
                discordId = result.discordId
            )
            sessionToken.value = result.sessionToken
            showDiscordVoiceLinkDialog.value = true
        }
    } catch (_: CancellationException) {
        // Cancellation ends the attempt silently; other failures are logged. State is reset below.
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs on success, error and cancellation, so the busy flag and the job slot are cleared
        // on every exit path.
        isAuthenticating.value = false
        authJob.value = null
    }
}
