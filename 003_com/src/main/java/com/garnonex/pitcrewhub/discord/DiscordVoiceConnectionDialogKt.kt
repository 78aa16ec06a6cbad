package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.readSessionToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun refreshGuilds(
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>
) {
    setIsLoadingGuilds(isLoadingGuilds, true)
    setGuildsError(guildsError, null)
    // Reset token expiration status before trying
    setIsDiscordTokenExpired(isDiscordTokenExpired, false)
    
    when (val result = DiscordShareApiClient.fetchGuilds()) {
        is GetGuildsResult.Success -> {
            setUserGuilds(userGuilds, result.guilds)
            setIsDiscordTokenExpired(isDiscordTokenExpired, false)
            setGuildsError(guildsError, null)
        }
        is GetGuildsResult.TokenExpired -> {
            // Cleared on failure so guilds from an earlier fetch are not shown.
            setUserGuilds(userGuilds, emptyList())
            setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            setGuildsError(guildsError, result.message)
        }
        is GetGuildsResult.Error -> {
            setUserGuilds(userGuilds, emptyList())
            setGuildsError(guildsError, result.message)
            // Check if error message indicates token expiration
            if (result.message.contains("expired", ignoreCase = true) || 
                result.message.contains("unauthorized", ignoreCase = true) ||
                result.message.contains("401")) {
                setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            }
        }
    }
    setIsLoadingGuilds(isLoadingGuilds, false)
}

private fun startConnect(
    coroutineScope: CoroutineScope,
    onDismissRequest: () -> Unit,
    sessionToken: MutableState<String?>,
    connectError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
    isDiscordTokenExpired: MutableState<Boolean>,
    guildId: String,
    channelId: String,
    guildName: String,
    channelName: String
) {
    coroutineScope.launch {
        // Prefer the stored session token, falling back to the one held in the dialog state
        val token = readSessionToken() ?: getSessionToken(sessionToken)
        // Checked before isConnecting is raised, so this early return never leaves the connecting
        // state on.
        if (token.isNullOrBlank()) {
            setConnectError(connectError, "No Discord session token found. Please log in.")
            return@launch
        }
        setIsConnecting(isConnecting, true)
        setConnectError(connectError, null)
        try {
            DiscordVoiceApiClient.connectVoiceChannel(token, guildId, channelId)
            // Saved only once the connect call returns without throwing; on failure the dialog
            // stays open showing the error.
            SettingsManager.saveDiscordVoiceChannel(
                channelId,
                channelName,
                guildName,
                guildId
            )
            onDismissRequest()
        } catch (e: DiscordTokenExpiredException) {
            setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            setConnectError(connectError, e.message ?: "Discord session expired. Please re-authenticate.")
        } catch (e: Exception) {
            setConnectError(connectError, e.message ?: "Failed to connect to Discord voice channel.")
        } finally {
            // Runs on success, failure and cancellation alike.
            setIsConnecting(isConnecting, false)
        }
    }
}
