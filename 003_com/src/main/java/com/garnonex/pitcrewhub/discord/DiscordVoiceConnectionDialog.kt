package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.readSessionToken
import kotlinx.coroutines.Job

@Composable
fun DiscordVoiceConnectionDialog(
    onDismissRequest: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val sessionToken = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        sessionToken.value = readSessionToken()
    }
    val isAuthenticating = remember { mutableStateOf(false) }
    val authJob = remember { mutableStateOf<Job?>(null) }
    val authRemainingSeconds = remember { mutableStateOf(60) }
    // Each settings value is null until its flow emits, so the first frame shows no connection and
    // no saved route.
    val activeChannelId = SettingsManager.discordVoiceChannelIdFlow.collectAsState(null)
    val activeChannelName = SettingsManager.discordVoiceChannelNameFlow.collectAsState(null)
    val activeGuildName = SettingsManager.discordVoiceGuildNameFlow.collectAsState(null)
    val lastGuildId = SettingsManager.discordVoiceLastGuildIdFlow.collectAsState(null)
    val lastGuildName = SettingsManager.discordVoiceLastGuildNameFlow.collectAsState(null)
    val lastChannelId = SettingsManager.discordVoiceLastChannelIdFlow.collectAsState(null)
    val lastChannelName = SettingsManager.discordVoiceLastChannelNameFlow.collectAsState(null)
    // A blank channel id counts as not connected, the same as null.
    val isCurrentlyConnected = !activeChannelId.value.isNullOrBlank()
    // A saved route needs both a guild id and a channel id.
    val hasLatestRoute = !lastChannelId.value.isNullOrBlank() && !lastGuildId.value.isNullOrBlank()
    // Keyed on hasLatestRoute, so this resets whenever a saved route appears or disappears. It
    // opens in browse mode only when no complete route exists. The flows start as null, so this is
    // first true and then flips to false once a stored route arrives.
    val isBrowsingAll = remember(hasLatestRoute) { mutableStateOf(!hasLatestRoute) }
    val userGuilds = remember { mutableStateOf(emptyList<DiscordGuild>()) }
    val voiceChannels = remember { mutableStateOf(emptyList<DiscordChannel>()) }
    val selectedGuild = remember { mutableStateOf<DiscordGuild?>(null as DiscordGuild?) }
    val selectedChannel = remember { mutableStateOf<DiscordChannel?>(null as DiscordChannel?) }
    val isLoadingGuilds = remember { mutableStateOf(false) }
    val isLoadingChannels = remember { mutableStateOf(false) }
    val guildsError = remember { mutableStateOf<String?>(null) }
    val voiceChannelsError = remember { mutableStateOf<String?>(null) }
    val isDiscordTokenExpired = remember { mutableStateOf(false) }
    val isReauthenticatingInDialog = remember { mutableStateOf(false) }
    val reauthRemainingSeconds = remember { mutableStateOf(60) }
    val reauthJob = remember { mutableStateOf<Job?>(null as Job?) }
    val isConnecting = remember { mutableStateOf(false) }
    val connectError = remember { mutableStateOf<String?>(null) }

    // Pre-load guilds for browse mode
    LaunchedEffect(isBrowsingAll.value) {
        // Fetches guilds only on entering browse mode with an empty list, so switching modes again
        // reuses the loaded guilds.
        if (isBrowsingAll.value && userGuilds.value.isEmpty()) {
            val token = sessionToken.value
            // While the token is still null nothing is fetched; this effect re-runs only when
            // browse mode toggles, not when the token arrives.
            if (token != null) {
                refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
            }
        }
    }

    val isMobile = isMobilePlatform()
    val scrollState = androidx.compose.foundation.rememberScrollState()
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        content = {
            DiscordVoiceConnectionDialogContent(isMobile, isCurrentlyConnected, hasLatestRoute, activeChannelName, isBrowsingAll, uriHandler, onDismissRequest, scrollState, coroutineScope, sessionToken, isAuthenticating, authRemainingSeconds, authJob, isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds, connectError, voiceChannelsError, isReauthenticatingInDialog, reauthRemainingSeconds, reauthJob, lastGuildId, lastChannelId, lastGuildName, lastChannelName, activeGuildName, isConnecting, selectedGuild, selectedChannel, isLoadingChannels, voiceChannels)
        },
    )
}
