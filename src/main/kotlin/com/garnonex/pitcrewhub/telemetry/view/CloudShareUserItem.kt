/*
 * Draws one row of a lazy user list for picking who to share with: a checkbox and name, then
 * either an add-friend button or a friend badge. Each row reads three shared states on every
 * composition: the set of selected Discord IDs, the friends list and the share-with-all-friends
 * flag. Ticking the checkbox rewrites the selected set, while the button launches the friend
 * request on the caller's coroutine scope.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Has the shape of lazy item content, taking the item scope and an index into items, so it can be
 * handed to the list as is.
 */
class CloudShareUserItem(
    private val items: List<UserSearchDto>,
    private val selectedUsers: MutableState<Set<String>>,
    private val friendsList: MutableState<List<UserSearchDto>>,
    private val coroutineScope: CoroutineScope,
    private val shareWithAllFriends: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val user = items[index]
        // Selection and friendship are both keyed by discordId, so two entries sharing an ID tick
        // and untick together.
        val isSelected = selectedUsers.value.contains(user.discordId)
        // A linear scan of the friends list, run for every row on each recomposition.
        val isFriend = friendsList.value.any { it.discordId == user.discordId }

        // Grayed out/Checked if selected manually OR if "Share with All Friends" is on and this user is a friend
        val isChecked = isSelected || (shareWithAllFriends.value && isFriend)
        // Example: with the flag on, a friend row is checked and disabled whatever selectedUsers
        // holds. A non-friend row, or any row with the flag off, stays enabled.
        val isEnabled = !shareWithAllFriends.value || !isFriend

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { checked ->
                        selectedUsers.value = if (checked) {
                            selectedUsers.value + user.discordId
                        } else {
                            selectedUsers.value - user.discordId
                        }
                    },
                    enabled = isEnabled,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color(0xFF38BDF8),
                        checkmarkColor = Color.Black
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = user.globalName,
                    color = Color.White,
                    fontSize = 14.sp
                )
            }

            // Non-friends get the button and friends get the badge, so a row never shows both.
            if (!isFriend) {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // The friend is added on the server and the list reloaded, so this row
                            // then shows the friend badge instead of the button.
                            addFriendAndReload(user, friendsList)
                        }
                    },
                    modifier = Modifier.height(28.dp).pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Text("Add Friend", fontSize = 12.sp)
                }
            } else {
                // The end padding keeps the badge clear of the row's right edge, roughly where the
                // button's own padding would sit.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 8.dp)) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Is Friend",
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF10B981)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Friend", color = Color(0xFF10B981), fontSize = 12.sp)
                }
            }
        }
    }
}
