/*
 * Connects to a Discord guild's voice channel and then stores the channel and guild in settings,
 * reporting progress, errors and dialog visibility through Compose state.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.discord.DiscordChannel
import com.garnonex.pitcrewhub.discord.DiscordGuild
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient

suspend fun connectToVoiceChannel(
    guild: DiscordGuild,
    channel: DiscordChannel,
    isConnectingVoiceChannel: MutableState<Boolean>,
    connectVoiceChannelError: MutableState<String?>,
    showDiscordVoiceLinkDialog: MutableState<Boolean>
) {
    // With no session token it returns before touching any state.
    val token = readSessionToken() ?: return
    isConnectingVoiceChannel.value = true
    connectVoiceChannelError.value = null
    try {
        DiscordVoiceApiClient.connectVoiceChannel(token, guild.id, channel.id)
        // Runs only after the connect call succeeds, so a failure saves nothing and leaves the
        // dialog open.
        SettingsManager.saveDiscordVoiceChannel(channel.id, channel.name, guild.name, guild.id)
        showDiscordVoiceLinkDialog.value = false
    } catch (e: Exception) {
        connectVoiceChannelError.value = e.message ?: "Failed to connect to voice channel."
    } finally {
        // Clears the connecting flag after both success and failure.
        isConnectingVoiceChannel.value = false
    }
}
