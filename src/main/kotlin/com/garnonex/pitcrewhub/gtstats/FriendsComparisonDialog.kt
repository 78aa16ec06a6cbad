/*
 * Shows a dialog listing the users that userId follows, or that follow userId, fetched through
 * sonyAuthService, so the driver can pick one to compare with. The showFollowers tab flag is a key
 * of the LaunchedEffect, so switching tabs clears the list and fetches the other direction. The
 * search query only filters the loaded list on each recomposition and never triggers a new fetch.
 * A null list stands for loading and shows a spinner. The filtered list and onFriendSelected are
 * handed to FriendsComparisonItemContent, which builds each row.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garnonex.pitcrewhub.auth.SonyAuthService

/**
 * Picks a driver to compare with from the ones the driver follows or is followed by, filtered by
 * nickname or PSN ID.
 */
@Composable
fun FriendsComparisonDialog(
    sonyAuthService: SonyAuthService,
    userId: String?,
    onDismiss: () -> Unit,
    onFriendSelected: (SonyAuthService.FollowerUser) -> Unit
) {
    val showFollowers = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val users = remember { mutableStateOf<List<SonyAuthService.FollowerUser>?>(null) }
    // The effect restarts whenever userId or the tab changes, and Compose cancels the fetch still
    // running for the old keys.
    LaunchedEffect(userId, showFollowers.value) {
        // Clearing to null first brings back the spinner during the new fetch, so the previous
        // tab's users are not shown under the new tab.
        users.value = null
        // A null userId falls to emptyList(), so the dialog shows "No drivers found." instead of
        // spinning forever.
        users.value = userId?.let { sonyAuthService.fetchFollowUsers(it, showFollowers.value) } ?: emptyList()
    }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Compare with Friends", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = ComposableSingletonsFriendsComparisonDialog.closeIcon)
                }
                // Index 0 stands for showFollowers false and index 1 for true. Each Tab only flips
                // the flag, and the effect above does the reload.
                TabRow(selectedTabIndex = if (showFollowers.value) 1 else 0, containerColor = Color(0xFF0F172A)) {
                    Tab(selected = !showFollowers.value, onClick = { showFollowers.value = false }, text = ComposableSingletonsFriendsComparisonDialog.followingText)
                    Tab(selected = showFollowers.value, onClick = { showFollowers.value = true }, text = ComposableSingletonsFriendsComparisonDialog.followersText)
                }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = ComposableSingletonsFriendsComparisonDialog.searchPlaceholder,
                    leadingIcon = ComposableSingletonsFriendsComparisonDialog.searchIcon,
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                    modifier = Modifier.fillMaxWidth()
                )
                // Matching ignores case and checks nick_name or np_online_id. An empty query keeps
                // every user, since contains("") is true. A null users list stays null, which
                // keeps the spinner.
                val list = users.value?.filter {
                    it.nick_name.contains(query.value, ignoreCase = true) || it.np_online_id.contains(query.value, ignoreCase = true)
                }
                // The fixed 320dp height keeps the dialog the same size whether it shows the
                // spinner, the empty text or the list.
                Box(modifier = Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                    when {
                        list == null -> CircularProgressIndicator(color = Color.White)
                        list.isEmpty() -> Text("No drivers found.", color = Color.LightGray)
                        else -> LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            val itemContent = FriendsComparisonItemContent(list, onFriendSelected)
                            // Each row's key comes from its user_id, so rows keep their identity
                            // as filtering removes entries. LazyColumn keys must be unique, so two
                            // users with the same user_id would throw.
                            items(count = list.size, key = FriendsComparisonItemKey({ it.user_id }, list)) { index ->
                                itemContent(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
}
