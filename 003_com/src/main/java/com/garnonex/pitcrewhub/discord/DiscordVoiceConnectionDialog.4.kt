/*
 * Holds the logic for a dialog that lets a user pick a Discord server and voice channel and join
 * it, with every piece of state kept in remembered Compose state. The session token comes from
 * AuthManager, and the stored channel and guild entries are read from StateManager on each
 * recomposition. Two countdowns share a 90-second limit: a LaunchedEffect that times out
 * `isAuthenticating`, and an in-dialog re-authentication that opens a Custom Tab and polls once a
 * second for a new token before reloading guilds. The guild and channel loaders call DiscordClient
 * and write results or errors back into state, marking the token expired when the error text
 * matches. Connecting needs a selected guild and channel, a token and an installed bot, then goes
 * through DiscordVoiceManager and dismisses on success.
 */
package com.garnonex.pitcrewhub.discord

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun DiscordVoiceConnectionDialog(
    currentUser: User?,
    activePartyId: String?,
    activePartyName: String?,
    currentUserRole: String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The token is read once, when the composable first enters the composition; afterwards only
    // the re-auth poll replaces it.
    var sessionToken by remember { mutableStateOf(AuthManager.getSessionToken(context)) }
    var isAuthenticating by remember { mutableStateOf(false) }
    var authJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    var authRemainingSeconds by remember { mutableStateOf(0) }
    // rememberUpdatedState refreshes the value from StateManager on every recomposition, with an
    // empty string when a key has no stored value.
    val activeChannelId by rememberUpdatedState(StateManager.getString(context, "DISCORD_ACTIVE_CHANNEL_ID", ""))
    val activeChannelName by rememberUpdatedState(StateManager.getString(context, "DISCORD_ACTIVE_CHANNEL_NAME", ""))
    val activeGuildName by rememberUpdatedState(StateManager.getString(context, "DISCORD_ACTIVE_GUILD_NAME", ""))
    val lastGuildId by rememberUpdatedState(StateManager.getString(context, StateManager.KEY_DISCORD_LAST_GUILD_ID, ""))
    val lastGuildName by rememberUpdatedState(StateManager.getString(context, StateManager.KEY_DISCORD_LAST_GUILD_NAME, ""))
    val lastChannelId by rememberUpdatedState(StateManager.getString(context, StateManager.KEY_DISCORD_LAST_CHANNEL_ID, ""))
    val lastChannelName by rememberUpdatedState(StateManager.getString(context, StateManager.KEY_DISCORD_LAST_CHANNEL_NAME, ""))
    
    // Browse mode state
    var isBrowsingAll by remember { mutableStateOf(false) }
    var userGuilds by remember { mutableStateOf<List<DiscordGuild>>(emptyList()) }
    var voiceChannels by remember { mutableStateOf<List<DiscordChannel>>(emptyList()) }
    var selectedGuild by remember { mutableStateOf<DiscordGuild?>(null) }
    var selectedChannel by remember { mutableStateOf<DiscordChannel?>(null) }
    var isLoadingGuilds by remember { mutableStateOf(false) }
    var isLoadingChannels by remember { mutableStateOf(false) }
    var guildsError by remember { mutableStateOf("") }
    var voiceChannelsError by remember { mutableStateOf("") }
    // Set by any loader whose error text carries an expiry marker; cleared only by a successful
    // re-auth or by cancelling it.
    var isDiscordTokenExpired by remember { mutableStateOf(false) }
    var isReauthenticatingInDialog by remember { mutableStateOf(false) }
    var reauthRemainingSeconds by remember { mutableStateOf(0) }
    var reauthJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // This scope is tied to the composition, so the re-auth poll is cancelled if the dialog leaves
    // the screen.
    val reauthScope = rememberCoroutineScope()
    
    // Check if user has admin role
    val isAdmin = currentUserRole == "Admin"
    
    var isConnecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf("") }
    val maxAuthWaitSeconds = 90

    // Keyed on `isAuthenticating`, so flipping the flag cancels the running countdown and starts a
    // fresh run; a run that sees false just resets the counter.
    LaunchedEffect(isAuthenticating) {
        if (!isAuthenticating) {
            authRemainingSeconds = 0
            return@LaunchedEffect
        }
        authRemainingSeconds = maxAuthWaitSeconds
        // Counts 90, 89, … down to 0 with one-second waits, so the timeout branch runs about 90
        // seconds after authentication starts.
        while (isAuthenticating && authRemainingSeconds > 0) {
            kotlinx.coroutines.delay(1000)
            authRemainingSeconds -= 1
        }
        // Still authenticating after the countdown means a timeout: the auth job is cancelled and
        // the user is told to retry.
        if (isAuthenticating) {
            authJob?.cancel()
            authJob = null
            isAuthenticating = false
            android.widget.Toast.makeText(context, "Discord authentication timed out. Please try again.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    // Re-authenticates the Discord flow while the dialog is open
    fun startReauthentication() {
        // Tries the context-aware URL first and falls back to the no-argument overload; if both
        // give null, state stays untouched.
        val authUrl = AuthManager.getDiscordAuthUrl(context)
            ?: AuthManager.getDiscordAuthUrl()
        if (authUrl == null) {
            android.widget.Toast.makeText(context, "Discord authentication is not available in this build or backend URL is missing", android.widget.Toast.LENGTH_LONG).show()
            return
        }

        // Raising this flag shows the blocking progress dialog below.
        isReauthenticatingInDialog = true
        reauthRemainingSeconds = maxAuthWaitSeconds
        
        // Open custom tab for re-authentication
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(authUrl))
        
        // Poll for session token update
        reauthJob = reauthScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            var elapsedSeconds = 0
            // `elapsedSeconds` goes 1 to 90 while `reauthRemainingSeconds` shows 89 down to 0; the
            // first token check comes one second after the tab opens.
            while (elapsedSeconds < maxAuthWaitSeconds) {
                kotlinx.coroutines.delay(1000)
                elapsedSeconds++
                reauthRemainingSeconds = maxAuthWaitSeconds - elapsedSeconds
                val newToken = AuthManager.getSessionToken(context)
                // Only a non-empty token that differs from the current one counts as success, so
                // the old token still being present keeps the poll going.
                if (!newToken.isNullOrEmpty() && newToken != sessionToken) {
                    sessionToken = newToken
                    isReauthenticatingInDialog = false
                    reauthJob = null
                    isDiscordTokenExpired = false
                    guildsError = ""
                    
                    // Reload guilds with new token
                    isLoadingGuilds = true
                    // The reload passes `newToken` directly, and its error handling matches
                    // `loadUserGuilds`, including the expiry check.
                    DiscordClient.fetchVoiceGuilds(
                        context = context,
                        sessionToken = newToken,
                        onSuccess = { guilds ->
                            userGuilds = guilds
                            isLoadingGuilds = false
                        },
                        onError = { error ->
                            guildsError = error
                            isLoadingGuilds = false
                            if (error.contains("DISCORD_TOKEN_EXPIRED") || error.contains("Re-authentication required")) {
                                isDiscordTokenExpired = true
                            }
                        }
                    )
                    // Leaves the loop with the flag already cleared, so the cleanup below is
                    // skipped.
                    break
                }
            }
            
            // Reached only on timeout: the progress dialog closes quietly and the expired state
            // stays as it was.
            if (isReauthenticatingInDialog) {
                isReauthenticatingInDialog = false
                reauthJob = null
            }
        }
    }
    
    // Cancels a running re-authentication
    fun cancelReauthentication() {
        // The poll is cancelled first, so it cannot store a token after the user has cancelled.
        reauthJob?.cancel()
        reauthJob = null
        isReauthenticatingInDialog = false
        reauthRemainingSeconds = 0
        // Disconnect from Discord
        StateManager.clearAll(context)
        isDiscordTokenExpired = false
        guildsError = ""
    }
    
    // Re-authentication progress dialog
    if (isReauthenticatingInDialog) {
        // `onDismissRequest` does nothing, so back presses and outside taps are ignored; the
        // dialog closes only through Cancel or the poll finishing.
        AlertDialog(
            onDismissRequest = { /* Don't allow dismissing during authentication */ },
            title = {
                Text(
                    text = "Re-authenticating with Discord...",
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp
                )
            },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    // The countdown line and its spacer are hidden once the remaining time reaches
                    // 0.
                    if (reauthRemainingSeconds > 0) {
                        Text(
                            text = "Timeout in ${reauthRemainingSeconds}s...",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Cancel is drawn in the error colour because it also clears stored Discord
                    // state.
                    OutlinedButton(
                        onClick = { cancelReauthentication() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text("Cancel")
                    }
                }
            },
            confirmButton = { },
            dismissButton = { },
            modifier = Modifier.padding(16.dp)
        )
    }

    // Loads the user's guilds
    fun loadUserGuilds() {
        // With a null or empty token, no request is made and the message is shown as the guild
        // error.
        if (sessionToken.isNullOrEmpty()) {
            guildsError = "Not authenticated with Discord"
            return
        }
        isLoadingGuilds = true
        guildsError = ""
        DiscordClient.fetchVoiceGuilds(
            context = context,
            sessionToken = sessionToken!!,
            onSuccess = { guilds ->
                userGuilds = guilds
                isLoadingGuilds = false
            },
            onError = { error ->
                guildsError = error
                isLoadingGuilds = false
                if (error.contains("DISCORD_TOKEN_EXPIRED") || error.contains("Re-authentication required")) {
                    isDiscordTokenExpired = true
                }
            }
        )
    }

    // Loads the voice channels of the selected guild
    fun loadVoiceChannels(guild: DiscordGuild) {
        // Same token guard as the guild loader, but it reports through `voiceChannelsError`.
        if (sessionToken.isNullOrEmpty()) {
            voiceChannelsError = "Not authenticated with Discord"
            return
        }
        isLoadingChannels = true
        voiceChannelsError = ""
        // The channel list is replaced only on success; after an error the previously loaded
        // channels stay in state.
        DiscordClient.fetchVoiceChannels(
            context = context,
            guildId = guild.id,
            sessionToken = sessionToken!!,
            onSuccess = { channels ->
                voiceChannels = channels
                isLoadingChannels = false
            },
            onError = { error ->
                voiceChannelsError = error
                isLoadingChannels = false
                if (error.contains("DISCORD_TOKEN_EXPIRED") || error.contains("Re-authentication required")) {
                    isDiscordTokenExpired = true
                }
            }
        )
    }

    // Connects to the selected channel
    fun connectToSelectedChannel() {
        // Both a server and a channel must be selected before the token is even checked.
        if (selectedGuild == null || selectedChannel == null) {
            android.widget.Toast.makeText(context, "Please select both a server and voice channel", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        if (sessionToken.isNullOrEmpty()) {
            android.widget.Toast.makeText(context, "Not authenticated with Discord", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        // `botInstalled` decides the path: only guilds with the bot go through
        // DiscordVoiceManager.
        if (selectedGuild!!.botInstalled) {
            // `isConnecting` stays true until one of the callbacks below clears it.
            isConnecting = true
            connectError = ""
            DiscordVoiceManager.connectVoice(
                context,
                selectedGuild!!.id,
                selectedChannel!!.id,
                sessionToken!!,
                onSuccess = { payload ->
                    isConnecting = false
                    android.widget.Toast.makeText(context, "Connected to Discord voice!", android.widget.Toast.LENGTH_SHORT).show()
                    onDismiss() // Close the dialog after successful connection
                },
                onError = { error ->
                    isConnecting = false
                    connectError = error
                    android.widget.Toast.makeText(context, "Connection failed: $error", android.widget.Toast.LENGTH_LONG).show()
                }
            )
        } else {
            // Without the bot, nothing is sent; the message is stored as `connectError` and shown
            // in a long toast.
            connectError = "Discord bot is required for app-based voice. Use install-bot first."
            android.widget.Toast.makeText(context, connectError, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
