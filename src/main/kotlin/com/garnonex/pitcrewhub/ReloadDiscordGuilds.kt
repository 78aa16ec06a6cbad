/*
 * Reopens the voice-link dialog and refetches the user's guilds from the share API. It does
 * nothing when no session token is held.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.discord.DiscordGuild
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient

/**
 * Reload connected-server list if the user is already authenticated.
 */
private suspend fun reloadDiscordGuilds(
    sessionToken: MutableState<String?>,
    connectVoiceChannelError: MutableState<String?>,
    isConnectingVoiceChannel: MutableState<Boolean>,
    showDiscordVoiceLinkDialog: MutableState<Boolean>,
    isLoadingGuilds: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>,
) {
    // Without a token, the dialog and all loading flags keep their current values.
    if (sessionToken.value == null) return

    // Repeats the success steps of authenticateWithDiscord without signing in, clearing the
    // earlier error and connecting flag first.
    connectVoiceChannelError.value = null
    isConnectingVoiceChannel.value = false
    showDiscordVoiceLinkDialog.value = true
    isLoadingGuilds.value = true
    userGuilds.value = DiscordShareApiClient.getGuilds()
    isLoadingGuilds.value = false
}
