/*
 * Shows a dialog for sharing one telemetry lap with other users, either with all of the user's
 * friends at once or with chosen user ids. On first display it loads the friends list and the
 * lap's existing shares from CloudTelemetryApiClient and preselects them. All dialog state lives
 * in remembered MutableState holders, and the same holders are passed to the search, row and share
 * helpers so their updates show up here. Pressing Share launches shareLapToTargets, and once that
 * sets shareSuccess to a non-null value the picker is replaced by a result message and a single
 * Close button.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Renders the share dialog. lapId is used both to look up the existing shares and to share,
 * trackName appears only in the title, and onDismiss runs on an outside tap, on Cancel or on
 * Close.
 */
@Composable
fun CloudShareDialog(
    lapId: String,
    trackName: String,
    onDismiss: () -> Unit
) {
    // Coroutines launched from this scope are tied to the dialog's composition and are cancelled
    // when the dialog leaves it, including pending searches and an unfinished share.
    val coroutineScope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    // A Set, so ticking the same id from several places keeps one entry. It is filled from the
    // existing shares, from friend checkboxes and from whatever CloudShareUserItem writes into it.
    val selectedUserIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSharing = remember { mutableStateOf(false) }
    // Three states: null means nothing has been shared yet and the picker shows; true or false
    // replaces the picker with a result message and swaps the buttons for Close.
    val shareSuccess = remember { mutableStateOf<Boolean?>(null) }
    val shareErrorMessage = remember { mutableStateOf<String?>(null) }
    val isSearching = remember { mutableStateOf(false) }
    // Keeps the latest search coroutine so the next keystroke can cancel it before starting
    // another.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val friendsList = remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    val shareWithAllFriends = remember { mutableStateOf(false) }
    val isRefreshingFriends = remember { mutableStateOf(false) }

    // Because the key is Unit, this runs once when the dialog enters composition and is not rerun
    // on recomposition. Friends are fetched first, then the shares.
    LaunchedEffect(Unit) {
        isRefreshingFriends.value = true
        friendsList.value = CloudTelemetryApiClient.getFriends()
        
        // Any one of the three wildcard markers turns on all-friends sharing. For example, shares
        // ["ALL_FRIENDS", "u1"] set the flag and leave the selection as {"u1"}.
        val existingShares = CloudTelemetryApiClient.getLapShares(lapId)
        if (existingShares.contains("ALL_FRIENDS") || existingShares.contains("PUBLIC") || existingShares.contains("*")) {
            shareWithAllFriends.value = true
        }
        // The markers are stripped so the selection holds only user ids. This replaces the
        // selection instead of adding to it.
        selectedUserIds.value = existingShares.filter {
            it != "ALL_FRIENDS" && it != "PUBLIC" && it != "*"
        }.toSet()
        
        // The friends spinner turns off only after both network calls have returned.
        isRefreshingFriends.value = false
    }
    
    // The fixed 520dp width only takes effect because usePlatformDefaultWidth is false below.
    AlertDialog(
        modifier = Modifier
            .width(520.dp)
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF0F172A),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
        title = {
            Text(
                text = "Share Telemetry ($trackName)",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 350.dp, max = 550.dp)
                    .padding(vertical = 8.dp)
            ) {
                // Once a result exists, the whole picker is replaced. The weight lets the message
                // fill the column's remaining height.
                if (shareSuccess.value == true) {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "✅ Lap shared successfully!",
                            color = Color(0xFF10B981),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else if (shareSuccess.value == false) {
                    // If shareLapToTargets left no message, the generic failure text is shown
                    // instead.
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "❌ ${shareErrorMessage.value ?: "Failed to share lap."}",
                            color = Color(0xFFEF4444),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // "Share with all friends" checkbox option
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF1E293B), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unticking does not clear selectedUserIds, so earlier individual choices
                        // come back when the friends list reappears.
                        Checkbox(
                            checked = shareWithAllFriends.value,
                            onCheckedChange = { shareWithAllFriends.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFF38BDF8),
                                checkmarkColor = Color.Black
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                text = "Share with all my friends",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Laps will automatically be visible to all your friends.",
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 12.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // The friends list is hidden while all-friends sharing is on, because
                    // individual choices among friends are not needed then.
                    if (!shareWithAllFriends.value) {
                        // Friends list
                        Text(
                            text = "My Friends",
                            modifier = Modifier.padding(bottom = 6.dp),
                            color = Color(0xFF38BDF8),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        
                        // Shown until the initial load in the LaunchedEffect finishes. An empty
                        // list before that point does not show the "no friends" text.
                        if (isRefreshingFriends.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally)
                            )
                        } else if (friendsList.value.isEmpty()) {
                            Text(
                                text = "No friends linked yet. Search below to add friends.",
                                modifier = Modifier.padding(vertical = 8.dp),
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 13.sp
                            )
                        } else {
                            // Weight 0.4 shares the column's leftover height with the search area
                            // below (0.5 or 0.6). The list therefore scrolls inside the 550dp cap
                            // instead of pushing the search field out.
                            LazyColumn(
                                modifier = Modifier
                                    .weight(0.4f)
                                    .fillMaxWidth()
                                    .background(Color(0xFF1E293B).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                    .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
                                    .padding(8.dp)
                            ) {
                                // Each row reads and writes the same selection holder, so ticks
                                // here change what the Share button sees.
                                items(friendsList.value) { friend ->
                                    FriendItem(friend, selectedUserIds)
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }

                    Text(
                        text = "Search & Add Users",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Color(0xFF38BDF8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Search input
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { query ->
                            searchQuery.value = query
                            if (query.length >= 3) {
                                // The flag is set before launching, so the spinner appears on this
                                // same recomposition. Every change to a query of 3 or more
                                // characters starts another search in place of the previous one.
                                isSearching.value = true
                                // The older search is cancelled before its job reference is
                                // overwritten. Otherwise it could finish after the newer one and
                                // write stale results.
                                searchJob.value?.cancel()
                                searchJob.value = coroutineScope.launch {
                                    searchUsersInto(query, searchResults, isSearching)
                                }
                            } else {
                                // Dropping below 3 characters stops any pending search and clears
                                // both the spinner and the results. For example, editing "abc"
                                // down to "ab" empties the list at once.
                                searchJob.value?.cancel()
                                isSearching.value = false
                                searchResults.value = emptyList()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Search Accounts (e.g. user id or steam id)") },
                        placeholder = { Text("Min 3 chars...") },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFF38BDF8),
                            unfocusedBorderColor = Color.White.copy(alpha = 0.2f)
                        )
                    )

                    Spacer(Modifier.height(8.dp))

                    // Branch order matters: the spinner wins over the results list while a search
                    // is running, even if old results are still held.
                    if (isSearching.value) {
                        Box(modifier = Modifier.fillMaxWidth().weight(0.5f), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF38BDF8))
                        }
                    } else if (searchQuery.value.length >= 3 && searchResults.value.isEmpty()) {
                        Box(modifier = Modifier.fillMaxWidth().weight(0.5f), contentAlignment = Alignment.Center) {
                            Text("No users found matching search.", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .weight(0.6f)
                                .fillMaxWidth()
                        ) {
                            // CloudShareUserItem gets the selection, the friends list and the
                            // all-friends flag as holders, together with the dialog's coroutine
                            // scope.
                            val itemContent = CloudShareUserItem(searchResults.value, selectedUserIds, friendsList, coroutineScope, shareWithAllFriends)
                            // itemContent is called with the lazy item scope as its receiver and
                            // the row index. Items are addressed by position in
                            // searchResults.value, which is the same list passed to
                            // CloudShareUserItem above.
                            items(searchResults.value.size) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (shareSuccess.value == null) {
                // Share is enabled only when at least one id is selected or the all-friends flag
                // is on, and no share is running. isSharing is set before the launch, so the next
                // recomposition disables the button and a second click cannot start another share.
                Button(
                    onClick = {
                        isSharing.value = true
                        coroutineScope.launch {
                            // The state holders are passed in, so shareLapToTargets's results land
                            // directly in this dialog's state.
                            shareLapToTargets(
                                lapId = lapId,
                                selectedUsers = selectedUserIds,
                                shareWithAllFriends = shareWithAllFriends,
                                friendsList = friendsList,
                                shareSuccess = shareSuccess,
                                shareErrorMessage = shareErrorMessage,
                                isSharing = isSharing
                            )
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    enabled = (selectedUserIds.value.isNotEmpty() || shareWithAllFriends.value) && !isSharing.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF38BDF8),
                        contentColor = Color.Black,
                        disabledContainerColor = Color(0xFF38BDF8).copy(alpha = 0.5f),
                        disabledContentColor = Color.Black.copy(alpha = 0.5f)
                    )
                ) {
                    // The button keeps its place but shows a small spinner in place of its label
                    // while the share runs.
                    if (isSharing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.Black)
                    } else {
                        Text("Share", fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // After a result there is only Close. This dialog offers no retry, so sharing
                // again means reopening it.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8), contentColor = Color.Black)
                ) {
                    Text("Close", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            if (shareSuccess.value == null) {
                // Cancel is shown only before a result. Afterward, Close in the confirm slot is
                // the only button.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Text("Cancel")
                }
            }
        }
    )
}

/** One friend in the dialog's friends list: ticking it adds the friend's id to the selection. */
@Composable
private fun FriendItem(friend: UserSearchDto, selectedUserIds: MutableState<Set<String>>) {
    // Selection is keyed by discordId, while the row shows globalName. Two friends with the same
    // display name still toggle independently.
    val isSelected = friend.discordId in selectedUserIds.value
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Adding an id that is already in the set, or removing one that is absent, leaves the set
        // unchanged. Repeated or stale checkbox events therefore cannot duplicate or corrupt the
        // selection.
        Checkbox(
            checked = isSelected,
            onCheckedChange = { checked ->
                selectedUserIds.value = if (checked) selectedUserIds.value + friend.discordId else selectedUserIds.value - friend.discordId
            },
            colors = CheckboxDefaults.colors(checkedColor = Color(0xFF38BDF8), checkmarkColor = Color.Black)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Only the display name is shown. The id that the selection stores is not visible in the
        // row.
        Text(text = friend.globalName, color = Color.White, fontSize = 14.sp)
    }
}
