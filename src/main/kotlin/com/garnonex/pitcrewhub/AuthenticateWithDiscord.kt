/*
 * Runs a browser-based Discord sign-in and updates the shared Compose state. A fresh state value
 * is saved and put into the auth URL, and then pollAuthStatus is asked for the result of that same
 * state. When it succeeds, the session is stored, the voice-link dialog is opened and the guild
 * list is loaded.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.garnonex.pitcrewhub.discord.DiscordGuild
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient

/**
 * Start Discord authentication and refresh guild list after successful auth.
 */
private suspend fun authenticateWithDiscord(
    uriHandler: UriHandler,
    isAuthenticating: MutableState<Boolean>,
    sessionToken: MutableState<String?>,
    connectVoiceChannelError: MutableState<String?>,
    isConnectingVoiceChannel: MutableState<Boolean>,
    showDiscordVoiceLinkDialog: MutableState<Boolean>,
    isLoadingGuilds: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>,
) {
    isAuthenticating.value = true
    // The one state value ties the URL, the saved copy and the poll to this sign-in attempt.
    val state = generateSecureOAuthState()
    saveState(state)

    val authUrl = discordAuthUrl(state)
    uriHandler.openUri(authUrl)

    val authResult = pollAuthStatus(state)
    // A null result, or one without a session token, changes nothing but isAuthenticating.
    if (authResult?.sessionToken != null) {
        // A missing username becomes "User" and a missing avatar becomes an empty string.
        val username = authResult.username ?: "User"
        val avatar = authResult.avatarUrl ?: ""
        saveSession(
            authResult.sessionToken,
            username,
            avatar,
            authResult.globalName,
            authResult.discordId,
        )
        sessionToken.value = authResult.sessionToken
        connectVoiceChannelError.value = null
        isConnectingVoiceChannel.value = false
        showDiscordVoiceLinkDialog.value = true
        // isLoadingGuilds stays true only while getGuilds runs, after the dialog is already shown.
        isLoadingGuilds.value = true
        userGuilds.value = DiscordShareApiClient.getGuilds()
        isLoadingGuilds.value = false
    }
    // Reached on both the success path and the no-token path.
    isAuthenticating.value = false
}
