/*
 * Shows a dialog for sharing one lap with chosen users or with every friend of the current user.
 * When the dialog opens it loads the friend list once. The user then picks friends from that list,
 * or searches for users once the query has at least three characters, and every pick goes into one
 * shared id set. Share joins that set with all friend ids when the all-friends box is ticked and
 * sends the result to shareLap. The returned Boolean goes into shareSuccess, which swaps the form
 * for a result message and the Share and Cancel buttons for a single Close button.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import kotlinx.coroutines.launch

/**
 * lapId is used only in the shareLap call and trackName only in the title. onDismiss is called
 * from the dialog's dismiss request, from Cancel and from Close, so the caller decides whether the
 * dialog really goes away.
 */
@Composable
fun CloudShareDialog(
    lapId: String,
    trackName: String,
    onDismiss: () -> Unit
) {
    // Search and share calls are launched in this scope, so any call still running is cancelled
    // when the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Holds the raw text of the search field; search callbacks compare against it to tell whether
    // their query is still the current one.
    var searchQuery by remember { mutableStateOf("") }
    // Holds the hits for the latest query that finished while it was still current; it is cleared
    // when the query drops below three characters.
    var searchResults by remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    // Holds user ids, not user objects, and is shared by the friend list and the search list, so a
    // user picked in one list shows as picked in the other. Because it is a Set, a user in both
    // lists is counted once.
    var selectedUsers by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Is true from the Share click until shareLap returns; it disables the Share button and shows
    // a spinner inside it.
    var isSharing by remember { mutableStateOf(false) }
    // Has three states: null shows the form, true shows the success message and false shows the
    // failure message. Once it is set, nothing in this dialog sets it back to null.
    var shareSuccess by remember { mutableStateOf<Boolean?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    // Is filled once by the LaunchedEffect below; search rows use it to decide whether to show the
    // Friend badge.
    var friendsList by remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    // When true, the friend list is hidden and all friend ids are added at share time, and the
    // flag itself is also sent to shareLap.
    var shareWithAllFriends by remember { mutableStateOf(false) }
    var isRefreshingFriends by remember { mutableStateOf(false) }

    // Fetch Friends list when dialog opens
    LaunchedEffect(Unit) {
        // Turning the flag on before the call makes the friend section show a spinner, not the "no
        // friends" text, while the list loads.
        isRefreshingFriends = true
        // LaunchedEffect(Unit) runs this block once each time the dialog enters composition, not
        // on recomposition, so the friends are fetched once per opening.
        friendsList = CloudTelemetryApiClient.getFriends()
        isRefreshingFriends = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
        modifier = Modifier
            .width(520.dp)
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
        containerColor = Color(0xFF0F172A),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = {
            Text(
                "Share Telemetry ($trackName)", 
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
                // The result branches come first, so after a share attempt the whole form,
                // including the search field, is replaced by a single message.
                if (shareSuccess == true) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // Weight 1f lets this box fill the column, which heightIn holds between
                        // 350 and 550 dp, so the message is centred in the dialog body.
                        Text("✅ Lap shared successfully!", color = Color(0xFF10B981), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                } else if (shareSuccess == false) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // No retry is offered from this state; the confirm slot now shows Close
                        // only, so the user has to close the dialog and open it again.
                        Text("❌ Failed to share lap.", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                } else {
                    // Share with All Friends Toggle Card
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF1E293B), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Toggling this flag leaves selectedUsers unchanged, so friends or users
                        // picked earlier are still sent when the flag is on.
                        Checkbox(
                            checked = shareWithAllFriends,
                            onCheckedChange = { 
                                shareWithAllFriends = it
                            },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFF38BDF8),
                                checkmarkColor = Color.Black
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                "Share with all my friends", 
                                color = Color.White, 
                                fontWeight = FontWeight.Bold, 
                                fontSize = 14.sp
                            )
                            Text(
                                "Laps will automatically be visible to all your friends.", 
                                color = Color.White.copy(alpha = 0.6f), 
                                fontSize = 12.sp
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // The friend picker is removed while all-friends is on, because every friend
                    // is added at share time anyway; ids already picked stay in selectedUsers.
                    if (!shareWithAllFriends) {
                        // Friends Quick Selection List
                        Text("My Friends", modifier = Modifier.padding(bottom = 6.dp), color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        
                        // The order of checks means a list that is still loading shows the spinner
                        // and never shows the "no friends" text too early.
                        if (isRefreshingFriends) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
                        } else if (friendsList.isEmpty()) {
                            Text(
                                "No friends linked yet. Search below to add friends.", 
                                color = Color.White.copy(alpha = 0.5f), 
                                fontSize = 13.sp,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                        } else {
                            // Weight 0.4f shares the column's spare height with the search area
                            // below it, which takes 0.6f for the list or 0.5f for the status box.
                            // Without a weight, this LazyColumn would have no height limit inside
                            // the Column.
                            LazyColumn(
                                modifier = Modifier
                                    .weight(0.4f)
                                    .fillMaxWidth()
                                    .background(Color(0xFF1E293B).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                    .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
                                    .padding(8.dp)
                            ) {
                                // isSelected is read from selectedUsers when the row is composed;
                                // any change to the set recomposes the row with the new value.
                                items(friendsList) { friend ->
                                    val isSelected = selectedUsers.contains(friend.id)
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 4.dp)
                                            .background(
                                                if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.15f) else Color.Transparent,
                                                RoundedCornerShape(6.dp)
                                            )
                                            .clickable {
                                                // A click anywhere on the row flips membership using
                                                // the isSelected captured above, so the row and its
                                                // checkbox stay in step.
                                                selectedUsers = if (isSelected) {
                                                    selectedUsers - friend.id
                                                } else {
                                                    selectedUsers + friend.id
                                                }
                                            }
                                            .padding(8.dp),
                                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                    ) {
                                        // Draws a 32 dp round avatar slot with a thin border; it
                                        // shows either the image or the first letter of the name.
                                        Box(
                                            modifier = Modifier
                                                .size(32.dp)
                                                .background(Color(0xFF1E293B), androidx.compose.foundation.shape.CircleShape)
                                                .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.3f), androidx.compose.foundation.shape.CircleShape),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Both null and empty avatarUrl fall back to the
                                            // initial. For an empty displayName, take(1) gives an
                                            // empty string, so the circle is left blank.
                                            if (!friend.avatarUrl.isNullOrEmpty()) {
                                                // Coil loads the image asynchronously, and the clip
                                                // keeps it inside the circle.
                                                AsyncImage(model = friend.avatarUrl, "${friend.displayName}'s avatar", modifier = Modifier.fillMaxSize().clip(androidx.compose.foundation.shape.CircleShape))
                                            } else {
                                                Text(friend.displayName.take(1).uppercase(), color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                            }
                                        }
                                        Spacer(modifier = Modifier.width(10.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(friend.displayName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                            Text("@${friend.email.substringBefore("@")}", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
                                        }
                                        // Sets membership from the checked value passed in, not by
                                        // flipping, so a repeated callback cannot undo the pick.
                                        Checkbox(
                                            checked = isSelected,
                                            onCheckedChange = { checked ->
                                                selectedUsers = if (checked) {
                                                    selectedUsers + friend.id
                                                } else {
                                                    selectedUsers - friend.id
                                                }
                                            },
                                            colors = CheckboxDefaults.colors(
                                                checkedColor = Color(0xFF38BDF8),
                                                checkmarkColor = Color.Black
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // This spacer is inside the if, so it goes away together with the friend
                        // list when all-friends is on.
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // User search lookup
                    Text("Search & Add Users", modifier = Modifier.padding(bottom = 6.dp), color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // Searching runs on each change to the text, without any delay between
                    // keystrokes.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { newQuery ->
                            searchQuery = newQuery
                            if (newQuery.length >= 3) {
                                // The spinner is turned on right away; only a response whose query
                                // is still current turns it off.
                                isSearching = true
                                // Each edit of three or more characters starts its own request,
                                // and older ones are not cancelled. For example, typing "abc" and
                                // then "abcd" starts two calls. If "abc" comes back first,
                                // searchQuery is already "abcd", so it is dropped and the spinner
                                // stays until the "abcd" reply arrives.
                                coroutineScope.launch {
                                    // The call returns a list and replaces the previous results
                                    // only if the query has not changed meanwhile.
                                    val results = CloudTelemetryApiClient.searchUsers(newQuery)
                                    if (searchQuery == newQuery) {
                                        searchResults = results
                                        isSearching = false
                                    }
                                }
                            } else {
                                // Below three characters, old results and the spinner are cleared
                                // at once. A request still running then finds the query changed
                                // and discards its result.
                                searchResults = emptyList()
                                isSearching = false
                            }
                        },
                        label = { Text("Search by name or email") },
                        placeholder = { Text("Min 3 chars (e.g. @drivername or gmail)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFF38BDF8),
                            unfocusedBorderColor = Color.White.copy(alpha = 0.2f)
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // The search area has three states: loading, no match for a valid query, and
                    // the results list, which is empty while the query is shorter than three
                    // characters.
                    if (isSearching) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(0.5f),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF38BDF8))
                        }
                    } else if (searchQuery.length >= 3 && searchResults.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(0.5f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("No users found matching search.", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                        }
                    } else {
                        // Bound the search results list area
                        LazyColumn(
                            modifier = Modifier
                                .weight(0.6f)
                                .fillMaxWidth()
                        ) {
                            // Search results may include people who are not friends; selecting one
                            // adds their id to the same set the friend list uses.
                            items(searchResults) { user ->
                                val isSelected = selectedUsers.contains(user.id)
                                // Compares ids against the loaded friend list for every row. Until
                                // that list has loaded, no search row is marked as a friend.
                                val isFriend = friendsList.any { it.id == user.id }
                                
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .background(
                                            if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.15f) else Color.Transparent,
                                            RoundedCornerShape(8.dp)
                                        )
                                        .clickable {
                                            // A click on the row flips membership directly,
                                            // without the all-friends rule that the checkbox below
                                            // applies.
                                            selectedUsers = if (isSelected) {
                                                selectedUsers - user.id
                                            } else {
                                                selectedUsers + user.id
                                            }
                                        }
                                        .padding(8.dp),
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                ) {
                                    // Avatar indicator
                                    Box(
                                        modifier = Modifier
                                            .size(36.dp)
                                            .background(Color(0xFF1E293B), androidx.compose.foundation.shape.CircleShape)
                                            .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.3f), androidx.compose.foundation.shape.CircleShape),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Uses the same avatar fallback as the friend list, with a
                                        // 36 dp circle and a fixed content description.
                                        if (!user.avatarUrl.isNullOrEmpty()) {
                                            AsyncImage(
                                                model = user.avatarUrl,
                                                contentDescription = "User Avatar",
                                                modifier = Modifier.fillMaxSize().clip(androidx.compose.foundation.shape.CircleShape)
                                            )
                                        } else {
                                            // Shows the uppercased first character of the display
                                            // name when no avatar is available.
                                            Text(
                                                text = user.displayName.take(1).uppercase(),
                                                color = Color(0xFF38BDF8),
                                                fontWeight = FontWeight.Bold,
                                                fontSize = 14.sp
                                            )
                                        }
                                    }

                                    Spacer(modifier = Modifier.width(10.dp))

                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = user.displayName, 
                                            color = Color.White, 
                                            fontWeight = FontWeight.Bold, 
                                            fontSize = 14.sp
                                        )
                                        // Uses the same email-based handle as the friend rows, so
                                        // both lists show the same user the same way.
                                        Text(
                                            text = "@${user.email.substringBefore("@")}", 
                                            color = Color.White.copy(alpha = 0.45f), 
                                            fontSize = 12.sp
                                        )
                                    }

                                    // The badge shows only for ids found in friendsList, so users
                                    // found by search can be told apart from existing friends.
                                    if (isFriend) {
                                        Row(
                                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                            modifier = Modifier
                                                .background(Color(0xFF38BDF8).copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                                                .border(0.5.dp, Color(0xFF38BDF8).copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Star,
                                                contentDescription = "Friend",
                                                tint = Color(0xFF38BDF8),
                                                modifier = Modifier.size(10.dp)
                                            )
                                            Spacer(modifier = Modifier.width(2.dp))
                                            Text("Friend", color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold, fontSize = 9.sp)
                                        }
                                    }

                                    // Checking this box is a no-op when all-friends is on and the
                                    // user is a friend, because their id is added at share time
                                    // anyway. Unchecking always removes the id.
                                    Checkbox(
                                        checked = isSelected,
                                        onCheckedChange = { checked ->
                                            selectedUsers = if (checked) {
                                                // Because the set does not change in that case, the
                                                // checkbox stays unticked for such friends while
                                                // all-friends is on.
                                                if (shareWithAllFriends && isFriend) {
                                                    // If already auto-sharing with friends, no need to explicitly mark as selected
                                                    selectedUsers
                                                } else {
                                                    selectedUsers + user.id
                                                }
                                            } else {
                                                selectedUsers - user.id
                                            }
                                        },
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = Color(0xFF38BDF8),
                                            checkmarkColor = Color.Black
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (shareSuccess == null) {
                // Share is enabled only when at least one user is picked or all-friends is on, and
                // never while a share is running, so a second click cannot start a second call.
                // With all-friends on and no friends loaded, it can still send an empty id list
                // with the flag set.
                Button(
                    onClick = {
                        isSharing = true
                        coroutineScope.launch {
                            // A new set is built, so adding friend ids at share time does not
                            // change selectedUsers or the ticks shown in the lists.
                            val finalSelectedUserIds = mutableSetOf<String>()
                            finalSelectedUserIds.addAll(selectedUsers)
                            
                            if (shareWithAllFriends) {
                                // Joining the sets removes duplicates. For example, picks {u1, u7}
                                // and friends {u1, u2} give {u1, u7, u2}.
                                finalSelectedUserIds.addAll(friendsList.map { it.id })
                            }

                            // Sends the joined ids as a list together with the all-friends flag,
                            // and the returned Boolean decides which result message appears.
                            val success = CloudTelemetryApiClient.shareLap(lapId, finalSelectedUserIds.toList(), shareWithAllFriends)
                            // Setting shareSuccess here swaps the body and both button slots to
                            // the result view on the next recomposition.
                            shareSuccess = success
                            // isSharing is cleared after shareSuccess is set, but the Share button
                            // has already gone by then, since it only shows while shareSuccess is
                            // null.
                            isSharing = false
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    enabled = (selectedUsers.isNotEmpty() || shareWithAllFriends) && !isSharing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF38BDF8),
                        contentColor = Color.Black,
                        disabledContainerColor = Color(0xFF38BDF8).copy(alpha = 0.5f),
                        disabledContentColor = Color.Black.copy(alpha = 0.5f)
                    )
                ) {
                    // The spinner replaces the label inside the button, so the button keeps its
                    // place while the call runs.
                    if (isSharing) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.Black)
                    } else {
                        Text("Share", fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // Once a result is shown, Close only calls onDismiss, so the result stays on
                // screen if the caller keeps the dialog.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF38BDF8),
                        contentColor = Color.Black
                    )
                ) {
                    Text("Close", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            if (shareSuccess == null) {
                // Cancel shows only before a share attempt, which leaves a single Close button
                // after the result.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Text("Cancel", color = Color.Gray, fontWeight = FontWeight.Bold)
                }
            }
        }
    )
}
