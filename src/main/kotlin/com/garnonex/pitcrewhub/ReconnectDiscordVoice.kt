/*
 * Reconnects to the last stored Discord voice guild and channel using the session token, then
 * saves that channel through SettingsManager. isReconnectingVoice stays true for the length of the
 * attempt. The reconnect dialog is closed on the skip path, and again after an attempt whether it
 * succeeded or failed.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient

internal suspend fun reconnectDiscordVoice(
    discordVoiceLastGuildId: State<String?>,
    discordVoiceLastChannelId: State<String?>,
    discordVoiceLastGuildName: State<String?>,
    discordVoiceLastChannelName: State<String?>,
    isReconnectingVoice: MutableState<Boolean>,
    showDiscordVoiceReconnectDialog: MutableState<Boolean>
) {
    val token = readSessionToken()
    val guildId = discordVoiceLastGuildId.value
    val channelId = discordVoiceLastChannelId.value
    val guildName = discordVoiceLastGuildName.value
    val channelName = discordVoiceLastChannelName.value
    // The names may be null. Only the token and the two ids are needed to reconnect.
    if (token == null || guildId == null || channelId == null) {
        showDiscordVoiceReconnectDialog.value = false
        return
    }

    isReconnectingVoice.value = true
    try {
        DiscordVoiceApiClient.connectVoiceChannel(token, guildId, channelId)
        // This runs only if connectVoiceChannel returns without throwing.
        SettingsManager.saveDiscordVoiceChannel(channelId, channelName, guildName, guildId)
    } catch (e: Exception) {
        println("Failed to auto-reconnect discord voice: ${e.message}")
    } finally {
        isReconnectingVoice.value = false
        showDiscordVoiceReconnectDialog.value = false
    }
}
