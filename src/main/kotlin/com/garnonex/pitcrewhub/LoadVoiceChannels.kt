/*
 * Fetches a guild's voice channels and publishes the list, a loading flag and error text through
 * Compose state.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.discord.DiscordChannel
import com.garnonex.pitcrewhub.discord.DiscordGuild
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient

suspend fun loadVoiceChannels(
    guild: DiscordGuild,
    isLoadingChannels: MutableState<Boolean>,
    voiceChannels: MutableState<List<DiscordChannel>>,
    voiceChannelsError: MutableState<String>
) {
    // With no token it returns early and leaves all state unchanged.
    val token = readSessionToken() ?: return
    isLoadingChannels.value = true
    try {
        val channels = DiscordVoiceApiClient.fetchVoiceChannels(token, guild.id)
        voiceChannels.value = channels
        // An empty string, not null, means no error here.
        voiceChannelsError.value = ""
    } catch (e: Exception) {
        voiceChannelsError.value = e.message ?: "Failed to load voice channels."
        // On failure the previous list is cleared rather than kept.
        voiceChannels.value = emptyList()
    } finally {
        isLoadingChannels.value = false
    }
}
