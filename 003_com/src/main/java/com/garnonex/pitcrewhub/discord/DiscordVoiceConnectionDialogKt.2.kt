package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.readSessionToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Leaves the current voice channel and clears the saved channel selection.
private fun startDisconnect(
    coroutineScope: CoroutineScope,
    sessionToken: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
    connectError: MutableState<String?>
) {
    coroutineScope.launch {
        // The stored token is read fresh and wins over the in-memory value, which is only a
        // fallback when nothing is stored.
        val token = readSessionToken() ?: sessionToken.value
        // The same busy flag as connecting is used, so connect and disconnect actions share one
        // in-progress state.
        isConnecting.value = true
        // An error from an earlier attempt is cleared first so it does not outlive a retry.
        connectError.value = null
        try {
            // With no token from either source the server call is skipped, but the saved selection
            // is still cleared below.
            token?.let { DiscordVoiceApiClient.disconnectVoiceChannel(it) }
            // Runs only after the disconnect call returns without throwing, so a failed disconnect
            // leaves the saved guild and channel in place.
            SettingsManager.saveDiscordVoiceChannel(null, null, null)
        } catch (e: Exception) {
            // The fixed text covers exceptions that carry no message.
            connectError.value = e.message ?: "Failed to disconnect."
        } finally {
            // Resetting in finally keeps the busy flag from staying set after a failed call.
            isConnecting.value = false
        }
    }
}

// Outer card of the dialog; its content is DiscordVoiceConnectionDialogContent.
@Composable
private fun DiscordVoiceConnectionDialogCard(
    isMobile: Boolean,
    isCurrentlyConnected: Boolean,
    hasLatestRoute: Boolean,
    activeChannelName: State<String?>,
    isBrowsingAll: MutableState<Boolean>,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    onDismissRequest: () -> Unit,
    scrollState: androidx.compose.foundation.ScrollState,
    coroutineScope: CoroutineScope,
    sessionToken: MutableState<String?>,
    isAuthenticating: MutableState<Boolean>,
    authRemainingSeconds: MutableState<Int>,
    authJob: MutableState<kotlinx.coroutines.Job?>,
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>,
    connectError: MutableState<String?>,
    voiceChannelsError: MutableState<String?>,
    isReauthenticatingInDialog: MutableState<Boolean>,
    reauthRemainingSeconds: MutableState<Int>,
    reauthJob: MutableState<kotlinx.coroutines.Job?>,
    lastGuildId: State<String?>,
    lastChannelId: State<String?>,
    lastGuildName: State<String?>,
    lastChannelName: State<String?>,
    activeGuildName: State<String?>,
    isConnecting: MutableState<Boolean>,
    selectedGuild: MutableState<String?>,
    selectedChannel: MutableState<String?>,
    isLoadingChannels: MutableState<Boolean>,
    voiceChannels: MutableState<List<DiscordVoiceChannel>>
) {
    // The width fraction is capped at 620dp. For example, on a 1000dp-wide screen 70% is 700dp, so
    // the card renders at 620dp.
    Card(
        modifier = Modifier
            .fillMaxWidth(if (isMobile) 0.95f else 0.7f)
            .widthIn(max = 620.dp)
            .fillMaxHeight(0.85f)
            .padding(8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFF0F172A)),
        border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0x35FFFFFF))
    ) {
        DiscordVoiceConnectionDialogContent(
            isCurrentlyConnected = isCurrentlyConnected,
            hasLatestRoute = hasLatestRoute,
            activeChannelName = activeChannelName,
            isBrowsingAll = isBrowsingAll,
            uriHandler = uriHandler,
            onDismissRequest = onDismissRequest,
            scrollState = scrollState,
            coroutineScope = coroutineScope,
            sessionToken = sessionToken,
            isAuthenticating = isAuthenticating,
            authRemainingSeconds = authRemainingSeconds,
            authJob = authJob,
            isLoadingGuilds = isLoadingGuilds,
            guildsError = guildsError,
            isDiscordTokenExpired = isDiscordTokenExpired,
            userGuilds = userGuilds,
            connectError = connectError,
            voiceChannelsError = voiceChannelsError,
            isReauthenticatingInDialog = isReauthenticatingInDialog,
            reauthRemainingSeconds = reauthRemainingSeconds,
            reauthJob = reauthJob,
            lastGuildId = lastGuildId,
            lastChannelId = lastChannelId,
            lastGuildName = lastGuildName,
            lastChannelName = lastChannelName,
            activeGuildName = activeGuildName,
            isConnecting = isConnecting,
            selectedGuild = selectedGuild,
            selectedChannel = selectedChannel,
            isLoadingChannels = isLoadingChannels,
            voiceChannels = voiceChannels
        )
    }
}
