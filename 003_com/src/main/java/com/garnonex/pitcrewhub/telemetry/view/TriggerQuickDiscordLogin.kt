/*
 * Runs a one-shot Discord OAuth login from the dashboard: it stores a fresh state value, opens the
 * authorization URL through the UriHandler, and polls with that same state for a result. A
 * returned session token is saved and the avatar reloaded before the success callback fires. The
 * caller's in-progress flag and job reference are shared state, set here and cleared on every
 * exit.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.garnonex.pitcrewhub.AvatarManager
import com.garnonex.pitcrewhub.discordAuthUrl
import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.pollAuthStatus
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

private suspend fun triggerQuickDiscordLogin(
    uriHandler: UriHandler,
    focusReclaimer: (() -> Unit)?,
    onDiscordLoginSuccess: () -> Unit,
    isQuickDiscordLoggingIn: MutableState<Boolean>,
    quickDiscordLoginJob: MutableState<Job?>
) {
    isQuickDiscordLoggingIn.value = true
    try {
        val state = generateSecureOAuthState()
        saveState(state)
        uriHandler.openUri(discordAuthUrl(state))

        // A null result, or one without a session token, ends with no callback.
        val result = pollAuthStatus(state, 60)
        if (result?.sessionToken != null) {
            saveSession(
                result.sessionToken,
                result.username ?: "User",
                result.avatarUrl ?: "",
                result.globalName,
                result.discordId
            )
            AvatarManager.clear()
            AvatarManager.loadAvatar(true)
            // Reclaim focus before reporting the successful login.
            focusReclaimer?.invoke()
            onDiscordLoginSuccess()
        }
    } catch (e: CancellationException) {
        // Cancelled: nothing to report, just clean up below.
    } catch (e: Exception) {
        // Other failures are only logged, so the caller sees nothing beyond the flag resetting.
        println("[WARN] Quick Discord login from dashboard failed: ${e.message}")
    } finally {
        isQuickDiscordLoggingIn.value = false
        quickDiscordLoginJob.value = null
    }
}
