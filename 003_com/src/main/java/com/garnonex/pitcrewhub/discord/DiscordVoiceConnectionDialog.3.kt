/*
 * Builds the Discord voice connection dialog's logic as a composable that keeps its state in the
 * holder from rememberDiscordAuthState and defines local handlers around it. Click handlers pass
 * individual state holders to launch-block builders and run them in the composition's coroutine
 * scope. Sign-in, re-authentication, guild browsing, channel loading and connecting therefore all
 * write back into the same shared state. The authentication jobs are stored in that holder through
 * setAuthJob and setReauthJob. Three label composables read the isConnecting holder, so button
 * contents switch to a spinner while a connection is in progress.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.discord_Symbol_Blurple

@Composable
fun DiscordVoiceConnectionDialog(
    onDismissRequest: () -> Unit
) {
    val uriHandler = LocalUriHandler.current
    // The scope is tied to this composition, so coroutines launched by the handlers are cancelled
    // when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Every handler below reads and writes through this one holder, so the launched blocks update
    // the same state the UI observes.
    val authState = rememberDiscordAuthState()

    // ── Authentication flow helpers ──────────────────────────────────

    fun authenticateClick() {
        // The launched Job is passed to setAuthJob together with the authJob holder, and the block
        // also receives that holder, so the running flow can reach its own job.
        setAuthJob(authState.authJob, coroutineScope.launch(
            block = authenticateLaunchBlock(
                uriHandler,
                authState.isAuthenticating,
                authState.authRemainingSeconds,
                authState.sessionToken,
                authState.isBrowsingAll,
                authState.isLoadingGuilds,
                authState.guildsError,
                authState.isDiscordTokenExpired,
                authState.userGuilds,
                authState.connectError,
                authState.authJob
            )
        ))
    }

    fun reauthenticateClick() {
        // Mirrors authenticateClick but uses the in-dialog re-auth flag, countdown and reauthJob,
        // and also receives the voice-channel error holder.
        setReauthJob(authState.reauthJob, coroutineScope.launch(
            block = reauthLaunchBlock(
                uriHandler,
                authState.isReauthenticatingInDialog,
                authState.reauthRemainingSeconds,
                authState.sessionToken,
                authState.isDiscordTokenExpired,
                authState.guildsError,
                authState.voiceChannelsError,
                authState.connectError,
                authState.isBrowsingAll,
                authState.isLoadingGuilds,
                authState.userGuilds,
                authState.reauthJob
            )
        ))
    }

    /** Connects to the last used guild and channel. */
    fun connectClick() {
        // The non-null assertions make a stored guild and channel id a precondition. If either
        // read returns null, the click throws NullPointerException before startConnect runs, while
        // the names may be null and are passed on as they are.
        val guildId = readLastGuildId(authState.lastGuildId)!!
        val channelId = readLastChannelId(authState.lastChannelId)!!
        val guildName = readLastGuildName(authState.lastGuildName)
        val channelName = readLastChannelName(authState.lastChannelName)
        // onDismissRequest is handed to startConnect, which also gets the session token and the
        // error, connecting and expiry holders to report its result.
        startConnect(
            coroutineScope, onDismissRequest, authState.sessionToken,
            authState.connectError, authState.isConnecting, authState.isDiscordTokenExpired,
            guildId, channelId, guildName, channelName
        )
    }

    fun browseAllClick() {
        // The browsing flag is set and any earlier connect error is cleared before the guild load
        // is launched, so the UI switches mode at once rather than after the request.
        setBrowsingAll(authState.isBrowsingAll, true)
        setConnectError(authState.connectError, null)
        coroutineScope.launch(
            block = browseAllLaunchBlock(
                authState.isLoadingGuilds,
                authState.guildsError,
                authState.isDiscordTokenExpired,
                authState.userGuilds
            )
        )
    }

    /** Disconnect button label with a loading indicator while connecting. */
    @Composable
    fun RowScope.disconnectVoiceLabel() {
        if (readIsConnecting(authState.isConnecting)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White
            )
        } else {
            Text(text = "Disconnect Voice Channel", fontWeight = FontWeight.Bold)
        }
    }

    /** Connect button label with the Discord symbol, or a loading indicator while connecting. */
    @Composable
    fun RowScope.connectLabel() {
        if (readIsConnecting(authState.isConnecting)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White
            )
        } else {
            // Color.Unspecified leaves the painter's own colors untouched instead of tinting the
            // symbol with the content color.
            Icon(
                painter = painterResource(Res.drawable.discord_Symbol_Blurple),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Connect", fontWeight = FontWeight.Bold)
        }
    }

    /** Selects a guild, clears the channel selection and loads the guild's voice channels. */
    fun selectGuildClick(guild: DiscordGuild) {
        // The channel selection and channel error are reset before the load starts, so a channel
        // from the previously selected guild does not stay selected while the new guild's channels
        // load.
        setSelectedGuild(authState.selectedGuild, guild)
        setSelectedChannel(authState.selectedChannel, null)
        setVoiceChannelsError(authState.voiceChannelsError, null)
        coroutineScope.launch(
            block = loadVoiceChannelsLaunchBlock(
                guild,
                authState.sessionToken,
                authState.isLoadingChannels,
                authState.voiceChannels,
                authState.isDiscordTokenExpired,
                authState.voiceChannelsError
            )
        )
    }

    fun selectChannelClick(channel: DiscordChannel) {
        setSelectedChannel(authState.selectedChannel, channel)
    }

    /** Label of the bottom Connect button. */
    @Composable
    fun RowScope.bottomConnectLabel() {
        // Unlike connectLabel, this label shows text beside the spinner while connecting, and
        // plain text without the icon otherwise.
        if (readIsConnecting(authState.isConnecting)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Connecting...")
        } else {
            Text(text = "Connect")
        }
    }
}
