/*
 * Renders the body of a dialog that sends something to a Discord channel: a header, an optional
 * options slot, a result banner, a middle picker area and a Cancel/Share row. The caller passes in
 * every piece of state as MutableState or State holders: the selection, the loading flags, the
 * fetched guild and channel lists, and the result text. This code reads those holders and writes
 * only the selection, browse mode, sharing flag and result. A route is either one quick-share
 * target or a guild plus channel pair, and each click handler clears the other kind. Pressing
 * Share launches on the given scope, calls onConfirmShare with the chosen target or channel, then
 * writes a "✅ "-prefixed message that the banner shows.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.garnonex.pitcrewhub.DiscordShareTarget
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.discord_Symbol_Blurple

// Card content of the Discord share dialog: header, quick-share targets,
// server and channel pickers, and the action buttons.
@Composable
private fun ShareDialogContent(
    optionsContent: (@Composable () -> Unit)?,
    onDismissRequest: () -> Unit,
    title: String,
    resultMessage: MutableState<String?>,
    isBrowsingAll: MutableState<Boolean>,
    topTargets: State<List<DiscordShareTarget>>,
    selectedTarget: MutableState<DiscordShareTarget?>,
    selectedGuild: MutableState<DiscordGuild?>,
    selectedChannel: MutableState<DiscordChannel?>,
    isLoadingGuilds: MutableState<Boolean>,
    guilds: MutableState<List<DiscordGuild>>,
    isLoadingChannels: MutableState<Boolean>,
    channels: MutableState<List<DiscordChannel>>,
    onConfirmShare: (DiscordShareTarget?, DiscordChannel?) -> Unit,
    scope: CoroutineScope,
    isSharing: MutableState<Boolean>
) {
    // The outer column fills the dialog card. The middle Box below takes weight 1f, so the header
    // and the action row keep their natural height and the pickers get whatever height is left
    // between them.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left group of the header holds the Discord symbol and the title, spaced 8dp
            // apart; the close button sits at the far end through SpaceBetween.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A tint of Color.Unspecified keeps the drawable's own colors instead of
                // recoloring it with the current content color.
                Icon(
                    painter = painterResource(Res.drawable.discord_Symbol_Blurple),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(22.dp)
                )
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = Color.White
                )
            }
            // The close icon calls the same onDismissRequest as the Cancel button, so both ways of
            // closing go through the caller's handler.
            IconButton(
                onClick = onDismissRequest,
                modifier = Modifier.size(32.dp)
                    .pointerHoverIcon(PointerIcon.Hand)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = Color.Gray
                )
            }
        }

        // optionsContent is an optional slot placed between the header and the result banner. When
        // it is null, neither the slot nor its 10dp spacer is added.
        if (optionsContent != null) {
            Spacer(modifier = Modifier.height(10.dp))
            optionsContent()
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Result message
        AnimatedVisibility(
            visible = resultMessage.value != null,
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically()
        ) {
            // Success or error is decided only by whether the text contains the check mark emoji.
            // A null message, one starting with "❌ ", or one with no emoji at all gets the red
            // Error styling.
            val isSuccess = resultMessage.value?.contains("✅") == true
            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .background(
                        color = if (isSuccess) Color(0xFF1A3A20) else Color(0xFF3A1A1A),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isSuccess) Color(0xFF3FB950) else Color(0xFFF85149),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(12.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val titleText = if (isSuccess) "Success" else "Error"
                    // Strips the leading emoji together with its trailing space before display.
                    // For example, "✅ Shared to #general on Pit Crew" shows the title Success and
                    // the body "Shared to #general on Pit Crew". A marker that is not followed by
                    // a space stays in the text.
                    val msgText = resultMessage.value?.replace("✅ ", "")?.replace("❌ ", "")
                    Icon(
                        imageVector = if (isSuccess) Icons.Default.CheckCircle else Icons.Default.Close,
                        contentDescription = null,
                        tint = if (isSuccess) Color(0xFF3FB950) else Color(0xFFF85149),
                        modifier = Modifier.size(20.dp)
                    )
                    Column {
                        Text(
                            text = titleText,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = Color.White
                        )
                        // msgText is null only when resultMessage is null, and that case renders
                        // an empty line.
                        Text(
                            text = msgText ?: "",
                            fontSize = 12.sp,
                            color = Color(0xFFD1D5DB)
                        )
                    }
                }
            }
        }

        // The middle area switches between two views. It shows the quick-share card when not
        // browsing and there is at least one top target; otherwise it shows the full server and
        // channel browser. With an empty top list, the browser is the only view, whatever
        // isBrowsingAll holds.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Quick Share Top Targets Section
            if (!isBrowsingAll.value && topTargets.value.isNotEmpty()) {
                // The scroll state is remembered inside this branch, so leaving for the browser
                // and coming back starts again at the top. The same state drives the scrollbar
                // drawn after the column.
                val topScrollState = rememberScrollState()
                // The 4dp end padding keeps the cards clear of the scrollbar that is overlaid on
                // the right edge of the Box.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(topScrollState)
                        .padding(end = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(Color(0xFF1E293B), shape = RoundedCornerShape(12.dp))
                            .border(1.dp, Color(0x33FFFFFF), shape = RoundedCornerShape(12.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Top Card Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "QUICK SHARE ROUTING",
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp,
                                color = Color(0xFF38BDF8),
                                letterSpacing = 0.5.sp
                            )
                            // The count is the actual list size, so three targets show "Top 3 Most
                            // Used"; nothing here limits how many are listed.
                            Text(
                                text = "Top ${topTargets.value.size} Most Used",
                                fontSize = 11.sp,
                                color = Color(0xFF94A3B8),
                                fontWeight = FontWeight.Medium
                            )
                        }

                        HorizontalDivider(color = Color(0x22FFFFFF))

                        Text(
                            text = "Select a frequent channel to share instantly:",
                            fontSize = 12.sp,
                            color = Color(0xFF94A3B8)
                        )

                        // Top Targets List
                        topTargets.value.forEach { target ->
                            val isSelected = selectedTarget.value?.channelId == target.channelId
                            // Selection compares channelId, so any targets sharing a channel id
                            // highlight together. The handler is remembered per target, which
                            // reuses the same lambda across recompositions. It picks this target
                            // and clears the guild and channel, so a custom route left over from
                            // the browser cannot compete with it.
                            val onSelect = remember(target) {
                                {
                                    selectedTarget.value = target
                                    selectedGuild.value = null
                                    selectedChannel.value = null
                                }
                            }
                            // clip comes before background and clickable, so both the fill and the
                            // press indication follow the 8dp rounded corners.
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isSelected) Color(0xFF5865F2).copy(alpha = 0.35f) else Color(0xFF0F172A))
                                    .border(
                                        width = 1.dp,
                                        color = if (isSelected) Color(0xFF5865F2) else Color(0x22FFFFFF),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .clickable { onSelect() }
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        modifier = Modifier.weight(1f),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A selected row shows a filled check; other rows show an
                                        // empty 20dp ring of the same size, so the text does not
                                        // shift when the selection changes.
                                        if (isSelected) {
                                            Icon(
                                                imageVector = Icons.Default.CheckCircle,
                                                contentDescription = "Selected",
                                                tint = Color(0xFF38BDF8),
                                                modifier = Modifier.size(20.dp)
                                            )
                                        } else {
                                            Box(
                                                modifier = Modifier.size(20.dp)
                                                    .border(1.5.dp, Color(0x44FFFFFF), CircleShape)
                                            )
                                        }
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            // ifBlank covers both empty and whitespace-only guild
                                            // names with the generic label.
                                            Text(
                                                text = target.guildName.ifBlank { "Discord Server" },
                                                fontSize = 11.sp,
                                                color = Color(0xFF94A3B8),
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            Text(
                                                text = "# ${target.channelName}",
                                                fontSize = 14.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                                                color = Color.White,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                    Box(
                                        modifier = Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(6.dp))
                                            .padding(horizontal = 8.dp, vertical = 3.dp)
                                    ) {
                                        // Any count of 1 or less, including 0 or a negative value,
                                        // displays as "1x"; useCount 7 displays as "7x".
                                        Text(
                                            text = if (target.useCount > 1) "${target.useCount}x" else "1x",
                                            fontSize = 11.sp,
                                            color = Color(0xFF38BDF8),
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }

                        // The outlined button after this spacer sets isBrowsingAll to true, which
                        // replaces this card with the full browser on the next recomposition. The
                        // current quick selection is kept.
                        Spacer(modifier = Modifier.height(2.dp))

                        // Browse all servers / channels button
                        OutlinedButton(
                            onClick = { isBrowsingAll.value = true },
                            modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
                            border = BorderStroke(1.dp, Color(0x44FFFFFF))
                        ) {
                            Text("Browse All Servers & Channels")
                        }
                    }
                }
                // The scrollbar is a sibling overlay inside the Box, aligned to the right edge and
                // stretched to full height. It reads the same scroll state as the column it
                // tracks.
                AppVerticalScrollbar(
                    topScrollState,
                    Modifier.align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(end = 2.dp)
                )
            } else {
                // In browse mode, the content runs top to bottom: optional back row and chips, the
                // server picker, then the channel picker once a server is chosen.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top
                ) {
                    // The back row and the top-target chips appear only when there are top
                    // targets, since otherwise there is no quick view to return to.
                    if (topTargets.value.isNotEmpty()) {
                        // Back button
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Back only flips the browse flag; the guild, channel and target
                            // selections stay as they are.
                            TextButton(
                                onClick = { isBrowsingAll.value = false },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("Back", fontSize = 12.sp)
                            }
                        }

                        // This compact chip row mirrors the quick-share card, so a top target can
                        // still be picked while browsing.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Top:",
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 11.sp,
                                color = Color(0xFF94A3B8)
                            )

                            topTargets.value.forEach { target ->
                                val isChipSelected = selectedTarget.value?.channelId == target.channelId
                                // The chip uses the same handler as the quick-share card: it sets
                                // the target and clears the guild and channel. Because a chip can
                                // be selected here, a target and the browser view can be on screen
                                // at once.
                                val onChipClick = remember(target) {
                                    {
                                        selectedTarget.value = target
                                        selectedGuild.value = null
                                        selectedChannel.value = null
                                    }
                                }
                                Box(
                                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                                        .background(
                                            if (isChipSelected) Color(0xFF5865F2).copy(alpha = 0.35f) else Color(0xFF1E293B)
                                        )
                                        .border(
                                            width = 1.dp,
                                            color = if (isChipSelected) Color(0xFF5865F2) else Color(0x22FFFFFF),
                                            shape = RoundedCornerShape(16.dp)
                                        )
                                        .clickable { onChipClick() }
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        text = "#${target.channelName}",
                                        fontSize = 11.sp,
                                        fontWeight = if (isChipSelected) FontWeight.Bold else FontWeight.Normal,
                                        color = if (isChipSelected) Color.White else Color(0xFFCBD5E1)
                                    )
                                }
                            }
                        }
                    }

                    Text("Select Discord Server", color = Color.Gray, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(4.dp))

                    // The guild area has three states, checked in this order: a loading spinner,
                    // an empty-list message, then the list. The loading flag wins even if an older
                    // list is still present.
                    if (isLoadingGuilds.value) {
                        Box(modifier = Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Color(0xFF5865F2))
                        }
                    } else if (guilds.value.isEmpty()) {
                        Text(
                            text = "No Discord servers found or login required.",
                            color = Color.LightGray,
                            fontSize = 13.sp
                        )
                    } else {
                        // weight(1f) gives this list part of the column's leftover height. The
                        // channel list below uses the same weight, so when both are shown they
                        // split that height evenly.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth()
                                .weight(1f)
                                .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(8.dp))
                                .padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Each item is keyed by guild id, and Compose requires these keys to
                            // be unique within one lazy list. The key also keeps each row's state
                            // attached to its guild when the list changes.
                            guilds.value.forEach { guild ->
                                item(key = guild.id) {
                                    // Selection is matched by id rather than by object identity,
                                    // so a reloaded guild list with new instances keeps the
                                    // highlight.
                                    val isSelected = selectedGuild.value?.id == guild.id
                                    Box(
                                        modifier = Modifier.fillMaxWidth()
                                            .background(
                                                if (isSelected) Color(0xFF3FB950).copy(alpha = 0.35f) else Color.Transparent,
                                                RoundedCornerShape(6.dp)
                                            )
                                            .border(
                                                width = if (isSelected) 1.dp else 0.dp,
                                                color = if (isSelected) Color(0xFF3FB950) else Color.Transparent,
                                                shape = RoundedCornerShape(6.dp)
                                            )
                                            .clickable {
                                                // Choosing a server drops any quick target, so the
                                                // custom route takes over. Switching to a different
                                                // server clears the previously chosen channel.
                                                if (selectedGuild.value?.id != guild.id) selectedChannel.value = null
                                                // The guild is assigned after the comparison above,
                                                // so that check still sees the previous guild.
                                                // Clicking the server that is already chosen keeps
                                                // its channel.
                                                selectedGuild.value = guild
                                                selectedTarget.value = null // deselect top quick target if custom server selected
                                            }
                                            .pointerHoverIcon(PointerIcon.Hand)
                                            .padding(8.dp)
                                    ) {
                                        Text(
                                            text = guild.name, color = Color.White, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The channel section appears only once a guild is chosen. This code reads
                    // channels and isLoadingChannels but does not load them, so they show whatever
                    // the caller has supplied for the selected guild.
                    if (selectedGuild.value != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        // The safe call only satisfies the type checker; the enclosing check
                        // already guarantees a guild.
                        Text("Select Text Channel in \"${selectedGuild.value?.name}\"", color = Color.Gray, fontSize = 13.sp)
                        Spacer(modifier = Modifier.height(4.dp))

                        // The channel area follows the same order as the guild area: spinner, then
                        // empty message, then list.
                        if (isLoadingChannels.value) {
                            Box(modifier = Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = Color(0xFF5865F2))
                            }
                        } else if (channels.value.isEmpty()) {
                            Text(
                                text = "No accessible text channels found.",
                                color = Color.LightGray,
                                fontSize = 13.sp
                            )
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth()
                                    .weight(1f)
                                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(8.dp))
                                    .padding(4.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Each channel row is keyed by channel id, which must be unique
                                // within this list.
                                channels.value.forEach { channel ->
                                    item(key = channel.id) {
                                        val isChannelSelected = selectedChannel.value?.id == channel.id
                                        Box(
                                            modifier = Modifier.fillMaxWidth()
                                                .background(
                                                    if (isChannelSelected) Color(0xFF3FB950).copy(alpha = 0.35f) else Color.Transparent,
                                                    RoundedCornerShape(6.dp)
                                                )
                                                .border(
                                                    width = if (isChannelSelected) 1.dp else 0.dp,
                                                    color = if (isChannelSelected) Color(0xFF3FB950) else Color.Transparent,
                                                    shape = RoundedCornerShape(6.dp)
                                                )
                                                .clickable {
                                                    // Picking a channel keeps the selected guild, so the
                                                    // success message can name both the channel and the
                                                    // server.
                                                    selectedChannel.value = channel
                                                    selectedTarget.value = null // deselect quick targets if custom channel selected
                                                }
                                                .pointerHoverIcon(PointerIcon.Hand)
                                                .padding(8.dp)
                                        ) {
                                            Text(
                                                text = "# ${channel.name}", color = Color.White, fontWeight = if (isChannelSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A fixed 16dp gap separates the weighted middle area from the action row.
        Spacer(modifier = Modifier.height(16.dp))

        // The action row is right-aligned, with Cancel before Share.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel only calls onDismissRequest; it does not clear any selection or result state.
            OutlinedButton(
                onClick = onDismissRequest,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
            ) { Text("Cancel") }
            Spacer(modifier = Modifier.width(12.dp))
            // The selections are read during composition and captured by the click lambda below. A
            // change to any of them recomposes this row and builds a new lambda, so a click acts
            // on what is currently shown.
            val currentTarget = selectedTarget.value
            val currentChannel = selectedChannel.value
            val currentGuild = selectedGuild.value
            // The label prefers the quick target's channel name over the browsed channel, because
            // the handlers keep only one of them set. For example, a target with channelName
            // "general" gives "Share to #general".
            val displayChannelName = currentTarget?.channelName ?: currentChannel?.name
            // Share is enabled only when a target or a channel is selected and no share is
            // running. A guild chosen without a channel is not enough.
            Button(
                onClick = {
                    scope.launch {
                        // The sharing flag is set first, so the button disables and shows its
                        // spinner. The banner is then cleared, so an old result hides while the
                        // call runs.
                        isSharing.value = true
                        resultMessage.value = null
                        // onConfirmShare receives whichever of the target or the channel is set;
                        // the click handlers above leave the other one null.
                        onConfirmShare(currentTarget, currentChannel)
                        // The server name follows the same preference: the target's guild name,
                        // else the selected guild's name. With target channel "general" on server
                        // "Pit Crew", the banner reads "✅ Shared to #general on Pit Crew".
                        val serverName = currentTarget?.guildName ?: currentGuild?.name
                        resultMessage.value = "✅ Shared to #$displayChannelName on $serverName"
                        // The flag is reset only after the message is written, which re-enables
                        // the button and restores its label.
                        isSharing.value = false
                    }
                },
                enabled = (currentTarget != null || currentChannel != null) && !isSharing.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5865F2)),
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
            ) {
                // While sharing, the button content swaps to a small white spinner and the text
                // "Sharing...", and the button itself is disabled.
                if (isSharing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Sharing...")
                } else {
                    // When there is no channel name, the generic "Share" label is shown; this
                    // happens when neither a target nor a channel is chosen.
                    Text(if (displayChannelName != null) "Share to #$displayChannelName" else "Share")
                }
            }
        }
    }
}
