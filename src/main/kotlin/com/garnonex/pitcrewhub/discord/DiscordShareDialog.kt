/*
 * Shows a Compose dialog where the user picks a Discord channel and then shares to it through a
 * callback supplied by the caller. There are two ways to pick: from favorite share targets read
 * from SettingsManager, or by browsing servers and channels fetched with DiscordShareApiClient.
 * DiscordShareDialog owns every piece of state as a remembered MutableState and runs the effects
 * that pick the starting mode, follow favorite changes, load servers, load channels per server and
 * close the dialog after a success. DiscordShareDialogContent receives those same state holders,
 * draws the form from them and writes user choices straight back, so both functions share one set
 * of state. Its share button passes the chosen channel id to onConfirmShare. The reported result
 * sets the message that drives the success effect, the button labels and the call to
 * recordDiscordShareTarget.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons as ComposeIcons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnonex.pitcrewhub.DiscordShareTarget
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.SoundType
import com.garnonex.pitcrewhub.playSound
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Dialog for picking a Discord channel, either from the favorite targets or by browsing
// all servers and channels, and sharing to it through onConfirmShare.
@Composable
fun DiscordShareDialog(
    title: String,
    onDismissRequest: () -> Unit,
    optionsContent: @Composable (() -> Unit)? = null,
    onConfirmShare: (channelId: String, onResult: (Boolean) -> Unit) -> Unit
) {
    // collectAsState starts with an empty list, so the first composition sees no favorites even
    // when some are stored. The hasLoadedTargetsState flag and the direct read in the first effect
    // exist to get past that.
    val topTargetsState = SettingsManager.topDiscordShareTargetsFlow.collectAsState(initial = emptyList())
    
    // Used only in favorites mode. It holds a whole target, so the share button can take the
    // channel id and the names used for recording from one object.
    val selectedTargetState = remember { mutableStateOf<DiscordShareTarget?>(null) }
    // Chooses which of the two pickers is shown and which selection the share button reads.
    // Favorite and browsed selections are kept separately, so switching modes does not lose either
    // one.
    val isBrowsingAllState = remember { mutableStateOf(false) }
    // Stays false until the first effect has made its starting choice. The effect keyed on
    // topTargetsState reads it to tell the initial empty list from a real empty result.
    val hasLoadedTargetsState = remember { mutableStateOf(false) }
    // An empty list means either not loaded yet or a failed load. The guild effect and the retry
    // menu item both test for emptiness to decide whether to fetch.
    val guildsState = remember { mutableStateOf<List<DiscordGuild>>(emptyList()) }
    val selectedGuildState = remember { mutableStateOf<DiscordGuild?>(null) }
    // Holds the channels of the currently selected guild only. The channel effect replaces it each
    // time the guild changes.
    val channelsState = remember { mutableStateOf<List<DiscordChannel>>(emptyList()) }
    val selectedChannelState = remember { mutableStateOf<DiscordChannel?>(null) }
    val isLoadingGuildsState = remember { mutableStateOf(false) }
    val isLoadingChannelsState = remember { mutableStateOf(false) }
    // True from the moment the share button calls onConfirmShare until its onResult callback runs.
    // While true, the button is disabled and shows a spinner.
    val isSharingState = remember { mutableStateOf(false) }
    // Null until the first share result. After that it holds one of two fixed texts, and the
    // success text is the one starting with "Successfully".
    val resultMessageState = remember { mutableStateOf<String?>(null) }

    // This scope is tied to the dialog's composition, so the retry load and the record call
    // launched from it are cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // On first load, select the top favorite, or switch to browsing all when there is none
    LaunchedEffect(Unit) {
        // Reads up to three favorites directly instead of waiting for the flow, so the starting
        // mode is decided from stored data rather than from the flow's empty initial value.
        val localTargets = SettingsManager.getTopDiscordShareTargets(3)
        // For example, with three stored favorites the first one is preselected and favorites mode
        // is shown. With none, the dialog opens straight into browsing.
        if (localTargets.isNotEmpty()) {
            selectedTargetState.value = localTargets.first()
            isBrowsingAllState.value = false
        } else {
            isBrowsingAllState.value = true // Auto-switch to "Browse All" if no favorites found
        }
        // Set only after the first choice is made, so the effect keyed on topTargetsState ignores
        // the empty initial value.
        hasLoadedTargetsState.value = true
    }

    // When top targets change, browse all if there are none left, otherwise select the top one
    // if neither a target nor a channel is selected
    LaunchedEffect(topTargetsState.value) {
        // Skips the first emission, the empty initial list from collectAsState, until the direct
        // read above has decided the starting mode.
        if (hasLoadedTargetsState.value) {
            // A later emission with no favorites forces browse mode and drops the favorite
            // selection, so the share button cannot use a target that is no longer listed.
            if (topTargetsState.value.isEmpty()) {
                isBrowsingAllState.value = true
                selectedTargetState.value = null
            } else if (selectedTargetState.value == null && selectedChannelState.value == null) {
                // Fills in a default only when the user has chosen nothing in either mode, so a
                // later emission never overrides an explicit choice.
                selectedTargetState.value = topTargetsState.value.first()
            }
        }
    }

    // Load guilds when "Browse All" is selected
    LaunchedEffect(isBrowsingAllState.value) {
        // The empty check makes a failed load retry the next time browse-all is switched on. The
        // loading check keeps this effect from starting a second load while one is running.
        if (isBrowsingAllState.value && guildsState.value.isEmpty() && !isLoadingGuildsState.value) {
            // Set before the suspending call, so the server field reads "Loading servers..." and
            // the retry item stays hidden for the whole fetch.
            isLoadingGuildsState.value = true
            try {
                // On failure the list stays empty, which shows the "Retry Loading Servers" item in
                // the server menu.
                guildsState.value = DiscordShareApiClient.getGuilds()
            } catch (e: Exception) {
                // Ignore
            } finally {
                // The finally block also runs if the effect is cancelled, for example when browse
                // mode is turned off during the fetch, so the loading flag cannot stay stuck on
                // true.
                isLoadingGuildsState.value = false
            }
        }
    }

    // Load channels when guild is selected
    LaunchedEffect(selectedGuildState.value) {
        // Picking another guild restarts this effect and cancels a channel load still running for
        // the previous guild.
        selectedGuildState.value?.let { guild ->
            selectedChannelState.value = null
            // Makes the channel field read "Loading channels..." until the fetch finishes.
            isLoadingChannelsState.value = true
            try {
                // Fetches the channels for this guild's id only. The result replaces any list
                // loaded for an earlier guild.
                channelsState.value = DiscordShareApiClient.getChannels(guild.id)
            } catch (e: Exception) {
                // On failure the channel menu opens empty. There is no separate retry item for
                // channels.
                channelsState.value = emptyList()
            } finally {
                // Runs on success, failure and cancellation, so a channel from a different guild
                // never stays selected.
                selectedChannelState.value = null
                isLoadingChannelsState.value = false
            }
        } ?: run {
            // With no guild selected, the channel list and channel choice are cleared, so the
            // channel dropdown has nothing to show.
            channelsState.value = emptyList()
            selectedChannelState.value = null
        }
    }

    // After a successful share, play a sound and close the dialog shortly after
    LaunchedEffect(resultMessageState.value) {
        // Reads the current message, which is the same value this effect is keyed on.
        val msg = resultMessageState.value
        // The "Successfully" prefix is the success marker. It must match the text set after
        // onConfirmShare and the checks that pick colors and the Close label.
        if (msg != null && msg.startsWith("Successfully")) {
            // Plays the success sound once for each change of the message to the success text.
            playSound(SoundType.Tadah)
            // Leaves the success message on screen for 2.5 s before closing. A second success sets
            // the same text, so the key is unchanged and the timer does not restart.
            delay(2500)
            // If the dialog leaves composition first, for example because Close was pressed, this
            // effect is cancelled during the delay and onDismissRequest is not called a second
            // time.
            onDismissRequest()
        }
    }

    // With the platform width turned off, the Card's fillMaxWidth and 16 dp padding set the dialog
    // width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Passes the state holders themselves, not their values. The content composable reads them
        // inside its own scope and writes user choices back into the same objects the effects
        // above watch.
        DiscordShareDialogContent(
            optionsContent = optionsContent,
            onDismissRequest = onDismissRequest,
            title = title,
            resultMessageState = resultMessageState,
            isBrowsingAllState = isBrowsingAllState,
            topTargets = topTargetsState,
            selectedTargetState = selectedTargetState,
            selectedGuildState = selectedGuildState,
            selectedChannelState = selectedChannelState,
            isLoadingGuildsState = isLoadingGuildsState,
            guildsState = guildsState,
            isLoadingChannelsState = isLoadingChannelsState,
            channelsState = channelsState,
            onConfirmShare = onConfirmShare,
            scope = scope,
            isSharingState = isSharingState
        )
    }
}

/**
 * The opt-in is required because the exposed dropdown menu APIs used for the server and channel
 * pickers are marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DiscordShareDialogContent(
    optionsContent: (@Composable () -> Unit)?,
    onDismissRequest: () -> Unit,
    title: String,
    resultMessageState: MutableState<String?>,
    isBrowsingAllState: MutableState<Boolean>,
    topTargets: State<List<DiscordShareTarget>>,
    selectedTargetState: MutableState<DiscordShareTarget?>,
    selectedGuildState: MutableState<DiscordGuild?>,
    selectedChannelState: MutableState<DiscordChannel?>,
    isLoadingGuildsState: MutableState<Boolean>,
    guildsState: MutableState<List<DiscordGuild>>,
    isLoadingChannelsState: MutableState<Boolean>,
    channelsState: MutableState<List<DiscordChannel>>,
    onConfirmShare: (String, (Boolean) -> Unit) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    isSharingState: MutableState<Boolean>
) {
    // The padding is applied before fillMaxWidth, so the card keeps a 16 dp margin from the window
    // edges while still filling the rest of the width.
    Card(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        // Whole dialog content in one LazyColumn
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.padding(24.dp)
        ) {
            // Everything sits in a single item, so the whole form scrolls as one block when it is
            // taller than the window, instead of being split into separately composed rows.
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The caller's title is shown as the dialog heading.
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Optional extra content supplied by the caller
                    optionsContent?.invoke()
                    
                    // The divider and spacing appear only when the caller supplied options, so
                    // there is no gap above "Select Channel" otherwise.
                    if (optionsContent != null) {
                        Spacer(modifier = Modifier.height(16.dp))
                        androidx.compose.material3.HorizontalDivider()
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    
                    // This heading is shown in both modes. Only the picker below it changes.
                    Text(
                        "Select Channel",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                    
                    // Favorites mode. The share button then uses selectedTargetState, and the
                    // guild and channel selection is ignored.
                    if (!isBrowsingAllState.value) {
                        // Reached when favorites are empty but browse-all is off, for example
                        // after "Back to Favorites" just as the list empties.
                        if (topTargets.value.isEmpty()) {
                            // Empty-state card offering the way into browse mode when there are no
                            // favorites to list.
                            Surface(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        ComposeIcons.Default.Chat,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                        modifier = Modifier.size(32.dp)
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        "No favorite channels yet.",
                                        style = MaterialTheme.typography.bodyLarge,
                                        textAlign = TextAlign.Center,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        "Favorites appear here after you share to a channel. (If you have already shared and don't see favorites, try refreshing as it currently appears the cloud config is lost upon adding a new server, needs fixing!)",
                                        style = MaterialTheme.typography.bodySmall,
                                        textAlign = TextAlign.Center,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Turning browse mode on restarts the guild-loading effect in
                                    // DiscordShareDialog, which fetches the servers if none are
                                    // loaded yet.
                                    Button(
                                        onClick = { isBrowsingAllState.value = true },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Icon(ComposeIcons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text("Browse All Servers & Channels")
                                    }
                                }
                            }
                        } else {
                            // Favorite targets for quick select
                            topTargets.value.forEach { target ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clickable { selectedTargetState.value = target }
                                        .background(
                                            if (selectedTargetState.value?.channelId == target.channelId)
                                                MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Selection is compared by channelId, not by object identity,
                                    // so a target from a newer flow emission with the same channel
                                    // still shows as selected.
                                    RadioButton(
                                        selected = selectedTargetState.value?.channelId == target.channelId,
                                        onClick = { selectedTargetState.value = target }
                                    )
                                    Column(modifier = Modifier.padding(start = 8.dp)) {
                                        // The channel name is shown as the main line and its
                                        // server name underneath as secondary text.
                                        Text(target.channelName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                        Text(target.guildName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }

                            // Switches to browse mode but keeps selectedTargetState, so going back
                            // to favorites restores the earlier choice.
                            TextButton(
                                onClick = { isBrowsingAllState.value = true },
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                            ) {
                                Icon(ComposeIcons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Browse All Other Channels...")
                            }
                        }
                    } else {
                        // Guild selection
                        var guildExpanded by remember { mutableStateOf(false) }
                        // guildExpanded is remembered inside the browse branch, so it is discarded
                        // when favorites mode is shown and starts closed again on return.
                        ExposedDropdownMenuBox(
                            expanded = guildExpanded,
                            onExpandedChange = { guildExpanded = it },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The read-only field shows the loading text first, then the selected
                            // server's name, then the "Select Server" prompt.
                            OutlinedTextField(
                                value = if (isLoadingGuildsState.value) "Loading servers..." else selectedGuildState.value?.name ?: "Select Server",
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Server") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = guildExpanded) },
                                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true).fillMaxWidth()
                            )
                            
                            // Lists the loaded servers, with the retry item above them when the
                            // list is empty.
                            ExposedDropdownMenu(
                                expanded = guildExpanded,
                                onDismissRequest = { guildExpanded = false }
                            ) {
                                // Shown only when nothing is loaded and no load is running. This
                                // is the only way to retry after the automatic load has failed
                                // while browse-all stays on.
                                if (guildsState.value.isEmpty() && !isLoadingGuildsState.value) {
                                    // This item is only offered when the list is empty and no load
                                    // is running, so a retry cannot overlap a fetch that is still
                                    // active.
                                    DropdownMenuItem(
                                        text = { Text("Retry Loading Servers") },
                                        onClick = { 
                                            isLoadingGuildsState.value = true
                                            scope.launch {
                                                try {
                                                    // A successful retry fills the menu. A failed retry
                                                    // leaves the list empty, so the retry item appears
                                                    // again.
                                                    guildsState.value = DiscordShareApiClient.getGuilds()
                                                } catch (e: Exception) {
                                                    // Ignore
                                                } finally {
                                                    isLoadingGuildsState.value = false
                                                }
                                            }
                                            guildExpanded = false 
                                        }
                                    )
                                }
                                // Choosing a server changes selectedGuildState, which restarts the
                                // channel effect. That effect clears the old channel and loads
                                // this server's channels.
                                guildsState.value.forEach { guild ->
                                    DropdownMenuItem(
                                        text = { Text(guild.name) },
                                        onClick = {
                                            selectedGuildState.value = guild
                                            guildExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(12.dp))
                        
                        // Channel selection
                        var channelExpanded by remember { mutableStateOf(false) }
                        // Requests to expand are ignored until a server is chosen, so the channel
                        // menu cannot open over an empty or stale list.
                        ExposedDropdownMenuBox(
                            expanded = channelExpanded,
                            onExpandedChange = { if (selectedGuildState.value != null) channelExpanded = it },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The field stays disabled until a server is selected. It then shows
                            // the loading text, the chosen channel, or the prompt, in that order.
                            OutlinedTextField(
                                value = if (isLoadingChannelsState.value) "Loading channels..." else selectedChannelState.value?.name ?: "Select Channel",
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Channel") },
                                enabled = selectedGuildState.value != null,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = channelExpanded) },
                                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true).fillMaxWidth()
                            )
                            
                            // Lists whatever channelsState holds for the current server. After a
                            // failed fetch this is an empty menu.
                            ExposedDropdownMenu(
                                expanded = channelExpanded,
                                onDismissRequest = { channelExpanded = false }
                            ) {
                                // Choosing a channel is what enables the share button in browse
                                // mode.
                                channelsState.value.forEach { channel ->
                                    DropdownMenuItem(
                                        text = { Text(channel.name) },
                                        onClick = {
                                            selectedChannelState.value = channel
                                            channelExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // Offered only when there are favorites to return to. Otherwise the
                        // favorites view would show the empty-state card.
                        if (topTargets.value.isNotEmpty()) {
                            // Returning to favorites keeps the server and channel selections, so
                            // they are restored if the user browses again.
                            TextButton(
                                onClick = { isBrowsingAllState.value = false },
                                modifier = Modifier.padding(top = 4.dp)
                            ) {
                                Text("Back to Favorites")
                            }
                        }
                    }
                    
                    // Result message
                    resultMessageState.value?.let { msg ->
                        Spacer(modifier = Modifier.height(16.dp))
                        // The background is picked by the message prefix. For example, "Failed to
                        // share. Check permissions." does not start with "Successfully", so it
                        // gets the error container colors.
                        Surface(
                            color = if (msg.startsWith("Successfully")) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer,
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The text colour follows the same prefix test, so text and background
                            // always come from the same container pair.
                            Text(
                                text = msg,
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Bold,
                                color = if (msg.startsWith("Successfully")) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                    // Places Cancel/Close and Share together at the right edge of the dialog.
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        // Calls onDismissRequest directly, the same callback the success timer
                        // uses.
                        TextButton(
                            onClick = onDismissRequest
                        ) { 
                            // After a success the dialog closes itself shortly, so the button
                            // reads "Close" rather than "Cancel".
                            Text(if (resultMessageState.value?.startsWith("Successfully") == true) "Close" else "Cancel")
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // The current mode decides where every value comes from. In browse mode
                        // with a channel chosen, channelId is that channel's id, target is null
                        // and guild is the chosen server. In favorites mode, channelId is the
                        // favorite's channelId and both channel and guild are null.
                        Button(
                            onClick = {
                                val channel = if (isBrowsingAllState.value) selectedChannelState.value else null
                                val channelId = if (isBrowsingAllState.value) channel?.id else selectedTargetState.value?.channelId
                                // The favorite or the browsed server and channel, kept as a
                                // favorite once the share succeeds.
                                val target = if (isBrowsingAllState.value) null else selectedTargetState.value
                                val guild = if (isBrowsingAllState.value) selectedGuildState.value else null
                                
                                if (channelId != null) {
                                    // Disables the button until the callback reports back. If
                                    // onConfirmShare never calls onResult, it stays disabled.
                                    isSharingState.value = true
                                    // Hands the id and a result callback to the caller. Writing
                                    // the result message inside that callback is what triggers the
                                    // success effect in DiscordShareDialog.
                                    onConfirmShare(channelId) { success ->
                                        resultMessageState.value = if (success) "Successfully shared to Discord!" else "Failed to share. Check permissions."
                                        isSharingState.value = false
                                        // Only a reported success leads to
                                        // recordDiscordShareTarget. A failure just shows the error
                                        // message and enables the button again.
                                        if (success) {
                                            // Launched in the dialog scope, so this call runs
                                            // while the success message is on screen, before the
                                            // 2.5 s timer closes the dialog.
                                            scope.launch {
                                                // Each argument prefers the favorite target's field,
                                                // then the browsed server or channel. For example,
                                                // in favorites mode the target's guildId, guildName
                                                // and channelName are used. The channel name falls
                                                // back to "Discord" when neither source has one.
                                                recordDiscordShareTarget(
                                                    target?.guildId ?: guild?.id ?: "",
                                                    target?.guildName ?: guild?.name ?: "",
                                                    channelId,
                                                    target?.channelName ?: channel?.name ?: "Discord"
                                                )
                                            }
                                        }
                                    }
                                }
                            },
                            enabled = (if (isBrowsingAllState.value) selectedChannelState.value != null else selectedTargetState.value != null) && !isSharingState.value
                        ) { 
                            // While a share is in progress, a small spinner is shown before the
                            // label inside the disabled button.
                            if (isSharingState.value) {
                                androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                            // "Share Again" appears after any result, success or failure, since
                            // the message is never cleared.
                            Text(if (isSharingState.value) "Sharing..." else if (resultMessageState.value != null) "Share Again" else "Share")
                        }
                    }
                }
            }
        }
    }
}
