/*
 * Runs a Discord OAuth reauthentication started from a dialog. It saves a fresh OAuth state, opens
 * the auth URL and polls for the result while updating a countdown. On success it stores the
 * session, clears the expired flag and three error states, and reloads guilds in browse-all mode.
 * Whatever the outcome, the finally block turns off the dialog flag and clears reauthJob.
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

/** Discord OAuth reauth from dialog; polls auth status then refreshes guilds when browsing all. */
suspend fun discordReauthFlow(
    uriHandler: UriHandler,
    isReauthenticatingInDialog: MutableState<Boolean>,
    reauthRemainingSeconds: MutableState<Int>,
    sessionToken: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    voiceChannelsError: MutableState<String?>,
    connectError: MutableState<String?>,
    isBrowsingAll: MutableState<Boolean>,
    isLoadingGuilds: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>,
    reauthJob: MutableState<Job?>
) {
    isReauthenticatingInDialog.value = true
    val timeout = 60
    reauthRemainingSeconds.value = timeout
    try {
        val state = generateSecureOAuthState()
        // The same state value is saved, embedded in the auth URL and used to key the poll below.
        saveState(state)
        uriHandler.openUri(discordAuthUrl(state))
        // The callback updates the countdown from the 60-second timeout. A null result ends the
        // flow with no error message.
        val authData = pollAuthStatus(state, timeout) { remaining ->
            reauthRemainingSeconds.value = remaining
        } ?: return
        // Without a session token, nothing is saved and no flag or error is reset.
        val st = authData.sessionToken ?: return
        // A missing username becomes "User" and a missing avatar becomes an empty string.
        // globalName and discordId pass through as they are.
        val un = authData.username ?: "User"
        val av = authData.avatarUrl ?: ""
        val gn = authData.globalName
        val did = authData.discordId
        saveSession(st, un, av, gn, did)
        sessionToken.value = authData.sessionToken
        isDiscordTokenExpired.value = false
        guildsError.value = null
        voiceChannelsError.value = null
        connectError.value = null
        if (isBrowsingAll.value) {
            refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
        }
    } catch (e: CancellationException) {
        // Cancelled reauth ends quietly; state is reset below.
    } catch (e: Exception) {
        // Any other exception, including one from refreshGuilds, is shown through guildsError
        // rather than rethrown.
        guildsError.value = "Re-authentication failed: ${e.message}"
    } finally {
        isReauthenticatingInDialog.value = false
        reauthJob.value = null
    }
}
