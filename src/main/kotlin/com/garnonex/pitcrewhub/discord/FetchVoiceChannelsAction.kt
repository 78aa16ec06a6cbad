/*
 * Loads one guild's voice channels from the Discord voice API into Compose state, with loading,
 * error and expired-session flags. Each invoke() picks a token, raises the loading flag and
 * fetches. On success or any failure it sets the channel list, error text and expiry flag
 * together. It clears the loading flag whatever the outcome.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.readSessionToken

internal class FetchVoiceChannelsAction(
    private val guild: DiscordGuild,
    private val sessionToken: MutableState<String?>,
    private val isLoadingChannels: MutableState<Boolean>,
    private val voiceChannels: MutableState<List<DiscordChannel>>,
    private val isDiscordTokenExpired: MutableState<Boolean>,
    private val voiceChannelsError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Prefer the stored session token, fall back to the one held in state
        val token = readSessionToken() ?: sessionToken.value ?: return
        isLoadingChannels.value = true
        try {
            val channels = DiscordVoiceApiClient.fetchVoiceChannels(token, guild.id)
            voiceChannels.value = channels
            voiceChannelsError.value = null
            isDiscordTokenExpired.value = false
        } catch (e: DiscordTokenExpiredException) {
            isDiscordTokenExpired.value = true
            voiceChannelsError.value = e.message ?: "Discord session expired. Please re-authenticate."
            // The list is emptied so channels from an earlier fetch are not shown next to the
            // error.
            voiceChannels.value = emptyList()
        } catch (e: Exception) {
            // A message such as "HTTP 401" sets the expiry flag but is still shown unchanged as
            // the error text.
            val msg = e.message ?: "Failed to load voice channels."
            // Treat auth-related failures as an expired Discord session
            if (msg.contains("expired", ignoreCase = true) ||
                msg.contains("401") ||
                msg.contains("unauthorized", ignoreCase = true)
            ) {
                isDiscordTokenExpired.value = true
            }
            voiceChannelsError.value = msg
            voiceChannels.value = emptyList()
        } finally {
            isLoadingChannels.value = false
        }
    }
}
