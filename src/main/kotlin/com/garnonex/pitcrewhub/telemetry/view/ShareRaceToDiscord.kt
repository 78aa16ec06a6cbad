/*
 * Shares a saved race and its stint groups to Discord, signing in first when no session token is
 * stored. With a token, it just publishes the race and stints into raceToShareToDiscord. Without
 * one, it opens the sign-in URL built from a freshly generated and saved state, then polls with
 * that state while updating the countdown. If the poll returns a token, it saves the session and
 * publishes the pair. The authenticating flag and the job holder are reset however the attempt
 * ends.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.discordAuthUrl
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.pollAuthStatus
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun shareRaceToDiscord(
    uriHandler: UriHandler,
    race: SavedRaceEntity,
    stints: List<SavedStintGroup>,
    isAuthenticatingWithDiscord: MutableState<Boolean>,
    authRemainingSeconds: MutableState<Int>,
    raceToShareToDiscord: MutableState<Pair<SavedRaceEntity, List<SavedStintGroup>>?>,
    discordAuthJob: MutableState<Job?>,
) {
    val currentToken = readSessionToken()
    if (currentToken != null) {
        raceToShareToDiscord.value = Pair(race, stints)
    } else {
        isAuthenticatingWithDiscord.value = true
        // Starts the countdown at the same 60 seconds that are passed to pollAuthStatus below.
        authRemainingSeconds.value = 60
        try {
            val state = generateSecureOAuthState()
            saveState(state)
            uriHandler.openUri(discordAuthUrl(state))

            val result = pollAuthStatus(state, 60) { remaining ->
                authRemainingSeconds.value = remaining
            }
            // A null result, or a result without a token, leaves the race unshared.
            if (result?.sessionToken != null) {
                saveSession(
                    result.sessionToken,
                    result.username ?: "User",
                    result.avatarUrl ?: "",
                    result.globalName,
                    result.discordId,
                )
                raceToShareToDiscord.value = Pair(race, stints)
            }
        } catch (e: CancellationException) {
            // A cancelled sign-in simply ends the attempt.
        } catch (e: Exception) {
            // A failed sign-in simply ends the attempt.
        } finally {
            // This runs on success, failure and cancellation, so the sign-in state is reset every
            // time.
            isAuthenticatingWithDiscord.value = false
            discordAuthJob.value = null
        }
    }
}
