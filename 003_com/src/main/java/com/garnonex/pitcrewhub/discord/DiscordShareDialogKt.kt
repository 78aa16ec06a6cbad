/*
 * Shows a Compose dialog for sharing to a Discord channel. The user either taps one of the fixed
 * targets passed in, or picks a server and then one of its channels, both loaded with the stored
 * access token. Selections, fetched lists, the busy flag and the result banner live in remembered
 * state inside DiscordShareDialog. Two effects fill the server list on open and the channel list
 * whenever the chosen server changes. Share passes the chosen channel id to onConfirmShare along
 * with a completion callback, which ends the busy state, sets the banner and, on success, records
 * the destination in DiscordRecentTargets; DiscordDetailListItem draws every selectable row.
 */
package com.garnonex.pitcrewhub.discord

import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.garnonex.pitcrewhub.DiscordShareTarget
import kotlinx.coroutines.launch

/**
 * onConfirmShare gets the channel id and a callback that must be called with the outcome; until it
 * is, isSharing stays true, so Share and Cancel stay disabled and back press does not dismiss.
 * targetOptions defaults to empty, which leaves only the server and channel pickers.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalAnimationApi::class)
@Composable
fun DiscordShareDialog(
    onDismissRequest: () -> Unit,
    targetOptions: List<DiscordShareTarget> = emptyList(),
    onConfirmShare: (String, (Boolean) -> Unit) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A fixed target and the manual server/channel choice are kept apart: clicking a target nulls
    // the server and channel, and clicking a server or channel row nulls the target.
    var selectedTarget by remember { mutableStateOf<DiscordShareTarget?>(null) }
    var guilds by remember { mutableStateOf<List<DiscordGuild>>(emptyList()) }
    var selectedGuild by remember { mutableStateOf<DiscordGuild?>(null) }
    var channels by remember { mutableStateOf<List<DiscordChannel>>(emptyList()) }
    var selectedChannel by remember { mutableStateOf<DiscordChannel?>(null) }

    val guildScrollState = rememberLazyListState()
    val channelScrollState = rememberLazyListState()

    var isSharing by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    // Remembered so one token store is built per time the dialog enters composition, not on every
    // recomposition.
    val tokenStore = remember { DiscordTokenStore(context) }

    // Snapshots taken on this recomposition; the Share click handler and the enabled check read
    // these locals, and the button label prefers the fixed target's channel name over the picked
    // channel's.
    val currentTarget = selectedTarget
    val currentChannel = selectedChannel
    val currentGuild = selectedGuild
    val displayChannelName = currentTarget?.channelName ?: currentChannel?.name

    // Load fresh data on open
    LaunchedEffect(Unit) {
        // Runs once when the dialog enters composition; with no stored token the server list stays
        // empty and the picker shows no rows.
        val accessToken = tokenStore.getAccessToken()
        if (accessToken != null) {
            guilds = DiscordWebClient.fetchGuilds(accessToken)
        }
    }

    // Reload the channel list whenever the selected server changes
    LaunchedEffect(selectedGuild) {
        // Keyed on selectedGuild, so each server change cancels the previous load and starts a new
        // one. The list is emptied first so channels of the old server are not shown while
        // loading; deselecting a server leaves it empty.
        val guild = selectedGuild
        channels = emptyList()
        if (guild != null) {
            val accessToken = tokenStore.getAccessToken()
            if (accessToken != null) {
                channels = DiscordWebClient.fetchChannels(guild.id, accessToken)
            }
        }
    }

    // Rebuilt whenever isSharing flips, so back press is ignored only while a share is in
    // progress.
    val customDialogProperties = remember(isSharing) {
        DialogProperties(
            usePlatformDefaultWidth = true,
            decorFitsSystemWindows = false,
            dismissOnBackPress = !isSharing
        )
    }

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = customDialogProperties
    ) {
        // The dialog content's view sits inside a DialogWindowProvider, which gives access to the
        // dialog window; ADJUST_RESIZE makes that window shrink when the keyboard opens. The cast
        // throws if the parent is anything else.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Width is held between 280 and 360 dp regardless of the screen.
        Surface(
            modifier = Modifier
                .widthIn(min = 280.dp, max = 360.dp),
            color = Color(0xFF1E1F20),
            tonalElevation = 6.dp,
            shape = MaterialTheme.shapes.extraLarge
        ) {
            // The whole body scrolls, because two pickers of up to 200 dp each plus the header can
            // exceed short screens.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(
                        rememberScrollState(),
                        flingBehavior = ScrollableDefaults.flingBehavior()
                    )
            ) {
                Text(
                    text = "Share via Discord",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Select a destination:",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(16.dp))

                // The banner is visible only while resultMessage is non-null; starting a new share
                // sets it to null, which hides it again.
                AnimatedVisibility(
                    visible = resultMessage != null,
                    enter = fadeIn() + slideInVertically()
                ) {
                    Row(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Success is detected by the "Successfully" prefix of the text set in the
                        // share callback, so rewording that message also changes the icon and the
                        // green colour here.
                        if (resultMessage?.startsWith("Successfully") == true) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "Success",
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF4ADE80)
                            )
                        }
                        Text(
                            text = resultMessage ?: "",
                            color = if (resultMessage?.startsWith("Successfully") == true) Color(0xFF4ADE80) else Color(0xFFF87171),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // One row per fixed target, labelled "#" plus its channel name, or just "#" when
                // that name is null.
                targetOptions.forEach { target ->
                    DiscordDetailListItem(
                        item = target,
                        isSelected = selectedTarget == target,
                        onClick = {
                            selectedTarget = target
                            selectedGuild = null
                            selectedChannel = null
                        },
                        textProvider = { "#${it.channelName ?: ""}" }
                    )
                    Spacer(Modifier.height(8.dp))
                }

                // Once a fixed target is chosen, the pickers are replaced by this locked summary
                // of the destination.
                if (selectedTarget != null) {
                    // Read-only display for fixed targets
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF2B2D31),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, Color(0xFF4285F4))
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = null,
                                tint = Color(0xFF4285F4),
                                modifier = Modifier.size(20.dp)
                            )
                            Text(
                                text = selectedTarget?.channelName ?: "#${selectedChannel?.name ?: ""}",
                                fontSize = 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                } else {
                    // Pickers for manual selection
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 200.dp),
                        state = guildScrollState
                    ) {
                        // Tapping the selected server again deselects it; any server tap clears
                        // the channel, and the change in selectedGuild triggers the channel reload
                        // effect.
                        items(guilds) { guild ->
                            DiscordDetailListItem(
                                item = guild,
                                isSelected = selectedGuild == guild && selectedTarget == null,
                                onClick = {
                                    selectedTarget = null
                                    selectedGuild = if (selectedGuild == guild) null else guild
                                    selectedChannel = null
                                },
                                textProvider = { it.name }
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    LazyColumn(
                        modifier = Modifier.heightIn(max = 200.dp),
                        state = channelScrollState
                    ) {
                        // Tapping the selected channel again deselects it; the chosen server is
                        // left as it is.
                        items(channels) { channel ->
                            DiscordDetailListItem(
                                item = channel,
                                isSelected = selectedChannel == channel && selectedTarget == null,
                                onClick = {
                                    selectedTarget = null
                                    selectedChannel = if (selectedChannel == channel) null else channel
                                },
                                textProvider = { "#${it.name}" }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The isSharing check inside onClick repeats the enabled guard, so a click
                    // that arrives during a share does not dismiss.
                    TextButton(
                        onClick = { if (!isSharing) onDismissRequest() },
                        enabled = !isSharing
                    ) {
                        Text(
                            "Cancel",
                            color = Color(0xFF4285F4),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // Takes all leftover width, pushing the Share button to the right end of the
                    // row.
                    Spacer(modifier = Modifier.weight(1f))

                    // The fixed target wins: with a target whose channelId is "123" and a picked
                    // channel "456", "123" is shared. Names recorded afterwards fall back to
                    // "Discord" for the channel and empty strings for the server. The button is
                    // enabled only when a target or channel exists and nothing is being shared.
                    Button(
                        onClick = {
                            // A fixed target wins over the manual server/channel selection
                            val channelIdToShare = currentTarget?.channelId ?: currentChannel?.id
                            val channelNameToRecord = currentTarget?.channelName ?: currentChannel?.name ?: "Discord"
                            val guildIdToRecord = currentTarget?.guildId ?: currentGuild?.id ?: ""
                            val guildNameToRecord = currentTarget?.guildName ?: currentGuild?.name ?: ""
                            if (channelIdToShare != null) {
                                // Set before onConfirmShare is called, so the spinner shows and
                                // the buttons lock right away; the old banner is cleared at the
                                // same time.
                                isSharing = true
                                resultMessage = null
                                // The callback may run later; it ends the busy state and replaces
                                // the banner with the outcome.
                                onConfirmShare(channelIdToShare) { success ->
                                    isSharing = false
                                    if (success) {
                                        resultMessage = "Successfully shared to #$channelNameToRecord!"
                                        // Recording runs in the composition's scope, so it is
                                        // cancelled if the dialog leaves composition before it
                                        // finishes.
                                        scope.launch {
                                            DiscordRecentTargets.record(
                                                guildIdToRecord,
                                                guildNameToRecord,
                                                channelIdToShare,
                                                channelNameToRecord
                                            )
                                        }
                                    } else {
                                        resultMessage = "Failed to share message. Please try again."
                                    }
                                }
                            }
                        },
                        enabled = (currentTarget ?: currentChannel) != null && !isSharing
                    ) {
                        // While busy, the label becomes a small spinner followed by "Sharing...".
                        if (isSharing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Sharing...")
                        } else {
                            // For example, a target with channelName "general" gives "Share to
                            // #general"; with neither a target nor a channel, the label is "Share
                            // to Discord".
                            Text(
                                text = if (displayChannelName != null)
                                    "Share to #$displayChannelName"
                                else
                                    "Share to Discord",
                                color = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unified, space-efficient detail list item.
 */
@Composable
private fun <T> DiscordDetailListItem(
    item: T,
    isSelected: Boolean,
    onClick: () -> Unit,
    textProvider: (T) -> String
) {
    // The background fades over 300 ms between the selected and unselected colours instead of
    // switching at once.
    val bgColor by animateColorAsState(
        targetValue = if (isSelected) Color(0xFF1C3A52) else Color(0xFF2B2D31),
        animationSpec = tween(300),
        label = "LeggteItemBg"
    )
    // clip comes before clickable so the touch ripple stays inside the rounded corners; rows are
    // at least 48 dp tall.
    Surface(
        color = bgColor,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable { onClick() },
        shape = RoundedCornerShape(8.dp)
    ) {
        // The label text comes from textProvider, so one composable serves targets, servers and
        // channels; selected rows use white bold text.
        Text(
            text = textProvider(item),
            modifier = Modifier.padding(16.dp, 12.dp),
            color = if (isSelected) Color.White else Color.LightGray,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            fontSize = 15.sp
        )
    }
}
