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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    LaunchedEffect(isBrowsingAll.value, sessionToken.value) {
        // Fetches guilds only on entering browse mode with an empty list, so switching modes again
        // reuses the loaded guilds.
        if (isBrowsingAll.value && userGuilds.value.isEmpty()) {
            val token = sessionToken.value
            // While the token is still null nothing is fetched; the effect runs again when it arrives.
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
            DiscordVoiceConnectionDialogCard(isMobile, isCurrentlyConnected, hasLatestRoute, activeChannelName, isBrowsingAll, uriHandler, onDismissRequest, scrollState, coroutineScope, sessionToken, isAuthenticating, authRemainingSeconds, authJob, isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds, connectError, voiceChannelsError, isReauthenticatingInDialog, reauthRemainingSeconds, reauthJob, lastGuildId, lastChannelId, lastGuildName, lastChannelName, activeGuildName, isConnecting, selectedGuild, selectedChannel, isLoadingChannels, voiceChannels)
        },
    )
}


/**
 * Discord Voice Token Expired Prompt Component.
 */
@Composable
internal fun DiscordVoiceTokenExpiredPrompt(
    message: String?,
    isReauthenticating: Boolean,
    remainingSeconds: Int,
    onCancelReauth: () -> Unit,
    onStartReauth: () -> Unit
) {
    // Background and border use the same 10.dp shape so the outline follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2D1E12), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFF59E0B), RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The content description gives screen readers a label for the warning icon.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "Expired",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFF59E0B)
            )
            Text(
                text = "Discord Session Expired",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
        }
        
        // Only null selects the default text; an empty string is shown as-is, leaving a blank
        // line.
        Text(
            text = message ?: "Your Discord authorization has expired or is invalid. Please re-authenticate to connect voice channels.",
            color = Color(0xFFFED7AA),
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        
        // Exactly one of the two actions is on screen at a time: Cancel while waiting,
        // Re-authenticate otherwise.
        if (isReauthenticating) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFFF59E0B)
                )
                // The value is shown unclamped and is never counted down here, so the caller must
                // update it; 45 renders as "Waiting for authentication (45s)...".
                Text(
                    text = "Waiting for authentication (${remainingSeconds}s)...",
                    color = Color.White,
                    fontSize = 13.sp
                )
                TextButton(onClick = onCancelReauth) {
                    Text("Cancel", fontSize = 12.sp, color = Color(0xFFDE743D))
                }
            }
        } else {
            // The hand cursor appears only when a mouse pointer hovers over the button.
            Button(
                onClick = onStartReauth,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5865F2)
                )
            ) {
                Text("Re-authenticate", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
