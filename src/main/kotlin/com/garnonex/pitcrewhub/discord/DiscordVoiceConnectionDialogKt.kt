/*
 * Drives a Compose dialog that connects a Discord voice bot to a server and channel and
 * disconnects it again. The dialog's owner creates every piece of state and passes the same
 * MutableState objects down through the card into the body, so a write in any helper shows up on
 * the next recomposition. refreshGuilds loads the user's servers. startConnect and startDisconnect
 * each launch a coroutine that calls the voice API, save the chosen route in settings, and share
 * one isConnecting busy flag. The body picks exactly one screen in priority order: the
 * expired-session prompt, then sign-in, then the connection controls.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.readSessionToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.startDiscordAuthentication
import fendedex.composeapp.generated.resources.Discord_Symbol_Blurple
import fendedex.composeapp.generated.resources.Res
import org.jetbrains.compose.resources.painterResource

/**
 * Suspends while the servers are fetched, then updates four states together: the guild list, the
 * error text, the expired flag and the loading flag.
 */
suspend fun refreshGuilds(
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>
) {
    // The spinner is raised and any earlier error is cleared before the request, so the user never
    // sees a stale message next to the spinner.
    setIsLoadingGuilds(isLoadingGuilds, true)
    setGuildsError(guildsError, null)
    // Reset token expiration status before trying
    setIsDiscordTokenExpired(isDiscordTokenExpired, false)
    
    // Each of the three result kinds sets the list, error and expired flag on its own, so one
    // fetch decides all three.
    when (val result = DiscordShareApiClient.fetchGuilds()) {
        is GetGuildsResult.Success -> {
            setUserGuilds(userGuilds, result.guilds)
            setIsDiscordTokenExpired(isDiscordTokenExpired, false)
            setGuildsError(guildsError, null)
        }
        is GetGuildsResult.TokenExpired -> {
            // Cleared on failure so guilds from an earlier fetch are not shown.
            setUserGuilds(userGuilds, emptyList())
            // Setting this flag switches the dialog body to the re-authentication prompt, which
            // shows this message.
            setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            setGuildsError(guildsError, result.message)
        }
        is GetGuildsResult.Error -> {
            setUserGuilds(userGuilds, emptyList())
            // The message stays visible, and text matching the checks below also marks the session
            // as expired. For example, "HTTP 401" or "Unauthorized" sets the flag, while "Timeout"
            // only shows the error.
            setGuildsError(guildsError, result.message)
            // Check if error message indicates token expiration
            if (result.message.contains("expired", ignoreCase = true) || 
                result.message.contains("unauthorized", ignoreCase = true) ||
                result.message.contains("401")) {
                setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            }
        }
    }
    // Cleared after whichever branch ran, so a finished fetch hides the spinner.
    setIsLoadingGuilds(isLoadingGuilds, false)
}

/**
 * Connects the bot to the given guild and channel in a new coroutine. On success it saves the
 * route and closes the dialog; on failure it leaves an error for the body to show.
 */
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
    // The job is not stored, so this work ends only when it finishes or when the scope from
    // rememberCoroutineScope is cancelled as the dialog leaves composition.
    coroutineScope.launch {
        // Prefer the stored session token, falling back to the one held in the dialog state
        val token = readSessionToken() ?: getSessionToken(sessionToken)
        // Checked before isConnecting is raised, so this early return never leaves the connecting
        // state on.
        if (token.isNullOrBlank()) {
            setConnectError(connectError, "No Discord session token found. Please log in.")
            return@launch
        }
        // Every Connect and Disconnect button reads this flag, so all of them are disabled while a
        // connection is being made.
        setIsConnecting(isConnecting, true)
        setConnectError(connectError, null)
        try {
            // A token expiry is caught before the general Exception clause, so it also sets the
            // expired flag, and the body then shows the re-authentication prompt instead of the
            // error line.
            DiscordVoiceApiClient.connectVoiceChannel(token, guildId, channelId)
            // Saved only once the connect call returns without throwing; on failure the dialog
            // stays open showing the error.
            SettingsManager.saveDiscordVoiceChannel(
                channelId,
                channelName,
                guildName,
                guildId
            )
            // The dialog closes only after the route has been saved.
            onDismissRequest()
        } catch (e: DiscordTokenExpiredException) {
            setIsDiscordTokenExpired(isDiscordTokenExpired, true)
            // The prompt shows the first non-null error among guildsError, voiceChannelsError and
            // connectError, so this message appears only when the other two are null.
            setConnectError(connectError, e.message ?: "Discord session expired. Please re-authenticate.")
        } catch (e: Exception) {
            setConnectError(connectError, e.message ?: "Failed to connect to Discord voice channel.")
        } finally {
            // Runs on success, failure and cancellation alike.
            setIsConnecting(isConnecting, false)
        }
    }
}


// Leaves the current voice channel and clears the saved channel selection.
private fun startDisconnect(
    coroutineScope: CoroutineScope,
    sessionToken: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
    connectError: MutableState<String?>
) {
    // Unlike startConnect, there is no blank-token check before the busy flag is raised.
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
internal fun DiscordVoiceConnectionDialogCard(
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
    selectedGuild: MutableState<DiscordGuild?>,
    selectedChannel: MutableState<DiscordChannel?>,
    isLoadingChannels: MutableState<Boolean>,
    voiceChannels: MutableState<List<DiscordChannel>>
) {
    // The width fraction is capped at 620dp. For example, on a 1000dp-wide screen 70% is 700dp, so
    // the card renders at 620dp.
    Card(
        modifier = Modifier
            .fillMaxWidth(if (isMobile) 0.95f else 0.7f)
            .wrapContentWidth()
            .widthIn(max = 620.dp)
            .fillMaxHeight(0.85f)
            .padding(8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFF0F172A)),
        border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0x35FFFFFF))
    ) {
        // Passes every state object through unchanged; the card adds only sizing and styling.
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

/**
 * Plain setters and a getter on the shared state, used by refreshGuilds and startConnect;
 * startDisconnect writes the states directly.
 */
private fun setIsLoadingGuilds(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGuildsError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setIsDiscordTokenExpired(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setUserGuilds(state: MutableState<List<DiscordGuild>>, value: List<DiscordGuild>) { state.value = value }
private fun getSessionToken(state: MutableState<String?>): String? = state.value
private fun setConnectError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setIsConnecting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Body of the voice dialog: the current connection with Disconnect, the last used channel with Connect, or the
 * servers and their voice channels to pick from; Discord sign-in and re-authentication when the session is
 * missing or expired.
 */
@Composable
private fun DiscordVoiceConnectionDialogContent(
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
    selectedGuild: MutableState<DiscordGuild?>,
    selectedChannel: MutableState<DiscordChannel?>,
    isLoadingChannels: MutableState<Boolean>,
    voiceChannels: MutableState<List<DiscordChannel>>
) {
    val muted = Color(0xFF94A3B8)
    // One colour set is shared by the sign-in, re-authenticate and Connect buttons.
    val blurple = ButtonDefaults.buttonColors(containerColor = Color(0xFF5865F2))
    // Sign-in and re-authentication both end in browse mode with the guilds of the new session.
    fun signIn(inProgress: MutableState<Boolean>, seconds: MutableState<Int>, job: MutableState<kotlinx.coroutines.Job?>) {
        // The launched job is stored in the given state, so that screen's Cancel button can cancel
        // it. The same state is also handed to startDiscordAuthentication.
        job.value = coroutineScope.launch {
            // The token is captured before authentication to detect whether a new one was
            // obtained.
            val before = sessionToken.value
            startDiscordAuthentication(uriHandler, inProgress, seconds, sessionToken, isBrowsingAll, job)
            // Guilds are refetched only for a non-blank token that differs from the earlier one,
            // so a cancelled or timed-out sign-in leaves the list alone.
            if (!sessionToken.value.isNullOrBlank() && sessionToken.value != before) {
                refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
            }
        }
    }
    // Only this column scrolls, inside a card whose height is limited to 85% of the window, so
    // long server lists stay reachable.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(Res.drawable.Discord_Symbol_Blurple), contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(10.dp))
            Text("Discord Voice Channel", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismissRequest) { Text("Close", color = muted) }
        }
        Text(
            "The Pit Crew bot plays your crew chief's beeps and radio lines in a voice channel, after the voice delay set in Settings.",
            color = muted, fontSize = 13.sp
        )
        // The first matching branch wins, so an expired session shows the prompt even when the
        // token is blank.
        when {
            // The message is the first non-null of the three errors. For example, a null
            // guildsError with connectError "Timeout" shows "Timeout", and all null leaves the
            // prompt's default text.
            isDiscordTokenExpired.value -> DiscordVoiceTokenExpiredPrompt(
                message = guildsError.value ?: voiceChannelsError.value ?: connectError.value,
                isReauthenticating = isReauthenticatingInDialog.value,
                remainingSeconds = reauthRemainingSeconds.value,
                onCancelReauth = { reauthJob.value?.cancel() },
                onStartReauth = { signIn(isReauthenticatingInDialog, reauthRemainingSeconds, reauthJob) }
            )
            // A null or blank token counts as signed out.
            sessionToken.value.isNullOrBlank() -> {
                Text("Sign in with Discord to pick a voice channel.", color = Color.White, fontSize = 14.sp)
                // The sign-in button and the waiting row are never shown together.
                if (isAuthenticating.value) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF5865F2))
                        Text("Waiting for authentication (${authRemainingSeconds.value}s)...", color = Color.White, fontSize = 13.sp)
                        TextButton(onClick = { authJob.value?.cancel() }) { Text("Cancel", color = Color(0xFFDE743D)) }
                    }
                } else {
                    Button(onClick = { signIn(isAuthenticating, authRemainingSeconds, authJob) }, colors = blurple) {
                        Text("Sign in with Discord", fontWeight = FontWeight.Bold)
                    }
                }
            }
            else -> {
                // This block is not exclusive; the last-route or browse section below still
                // renders under it.
                if (isCurrentlyConnected) {
                    Column(
                        Modifier.fillMaxWidth().background(Color(0xFF14532D), RoundedCornerShape(10.dp)).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Missing names appear as "?", so a connection whose guild name has not
                        // loaded reads "Connected: ? / General".
                        Text("Connected: ${activeGuildName.value ?: "?"} / ${activeChannelName.value ?: "?"}", color = Color.White, fontWeight = FontWeight.Bold)
                        Button(
                            onClick = { startDisconnect(coroutineScope, sessionToken, isConnecting, connectError) },
                            enabled = !isConnecting.value,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                        ) {
                            if (isConnecting.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                            else Text("Disconnect Voice Channel", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // isBrowsingAll starts as the opposite of hasLatestRoute, so a saved route opens
                // this view and "Browse all servers" leaves it.
                if (!isBrowsingAll.value && hasLatestRoute) {
                    Text("Last used channel", color = muted, fontSize = 13.sp)
                    Text("${lastGuildName.value ?: "?"} / ${lastChannelName.value ?: "?"}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The !! on the ids cannot fail here, because hasLatestRoute already
                        // required both ids to be non-blank; missing names are passed as empty
                        // strings.
                        Button(
                            onClick = {
                                startConnect(
                                    coroutineScope, onDismissRequest, sessionToken, connectError, isConnecting, isDiscordTokenExpired,
                                    lastGuildId.value!!, lastChannelId.value!!, lastGuildName.value ?: "", lastChannelName.value ?: ""
                                )
                            },
                            enabled = !isConnecting.value,
                            colors = blurple
                        ) {
                            if (isConnecting.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                            else Text("Connect", fontWeight = FontWeight.Bold)
                        }
                        // The old connect error is cleared when switching to browsing. Entering
                        // browse mode makes the dialog's effect load guilds if the list is still
                        // empty.
                        TextButton(onClick = {
                            isBrowsingAll.value = true
                            connectError.value = null
                        }) { Text("Browse all servers", color = Color(0xFF38BDF8)) }
                    }
                }
                if (isBrowsingAll.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("1. Server", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Refresh fetches again even when guilds are already loaded, replacing the
                        // list or clearing it on failure.
                        TextButton(onClick = {
                            coroutineScope.launch { refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds) }
                        }) { Text("Refresh", color = Color(0xFF38BDF8)) }
                    }
                    if (isLoadingGuilds.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF5865F2))
                    guildsError.value?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
                    // Selection is compared by id, so the highlight survives a refresh that
                    // returns new guild objects.
                    userGuilds.value.forEach { guild ->
                        VoiceChoiceRow(guild.name, selectedGuild.value?.id == guild.id) {
                            // Picking a server drops the chosen channel and the old channel error
                            // before the channel fetch starts, so Connect stays disabled until a
                            // channel in the new server is picked.
                            selectedGuild.value = guild
                            selectedChannel.value = null
                            voiceChannelsError.value = null
                            coroutineScope.launch {
                                // A new coroutine is launched on every click, and the result is
                                // invoked right away within it.
                                FetchVoiceChannelsAction(guild, sessionToken, isLoadingChannels, voiceChannels, isDiscordTokenExpired, voiceChannelsError)()
                            }
                        }
                    }
                    selectedGuild.value?.let { guild ->
                        Text("2. Voice channel in ${guild.name}", color = Color.White, fontWeight = FontWeight.Bold)
                        if (isLoadingChannels.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF5865F2))
                        voiceChannelsError.value?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
                        // The empty-server hint appears only after loading ends without an error,
                        // so a failed fetch shows its error instead.
                        if (!isLoadingChannels.value && voiceChannels.value.isEmpty() && voiceChannelsError.value == null) {
                            Text("No voice channels found in this server.", color = muted, fontSize = 13.sp)
                        }
                        voiceChannels.value.forEach { channel ->
                            VoiceChoiceRow(channel.name, selectedChannel.value?.id == channel.id) { selectedChannel.value = channel }
                        }
                    }
                    // Read at composition time. The !! in onClick holds because the button is
                    // enabled only when both values are non-null.
                    val guild = selectedGuild.value
                    val channel = selectedChannel.value
                    Button(
                        onClick = {
                            startConnect(
                                coroutineScope, onDismissRequest, sessionToken, connectError, isConnecting, isDiscordTokenExpired,
                                guild!!.id, channel!!.id, guild.name, channel.name
                            )
                        },
                        enabled = guild != null && channel != null && !isConnecting.value,
                        colors = blurple
                    ) {
                        // The busy state shows a spinner with text, unlike the shorter
                        // spinner-only buttons above.
                        if (isConnecting.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "Connecting...")
                        } else {
                            Text(text = "Connect")
                        }
                    }
                }
                // Shown in both the last-route and browse views. While the session is expired,
                // this branch is skipped and the prompt shows the error instead.
                connectError.value?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
            }
        }
    }
}

@Composable
private fun VoiceChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target, and its selected state changes both fill and border so
    // the current choice stands out.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) Color(0xFF312E81) else Color(0xFF1E293B), RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) Color(0xFF818CF8) else Color(0x22FFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(label, color = Color.White, fontSize = 14.sp)
    }
}
