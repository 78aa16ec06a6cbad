package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

/**
 * Checkbox callback for a friend row. Adds or removes the friend's discord ID
 * in the shared selectedUsers state.
 */
internal class ToggleFriendSelection(
    private val friend: UserSearchDto,
    private val selectedUsers: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The current set is copied, edited and written back as a new value so the change goes
        // through the state holder.
        val newSet = selectedUsers.value.toMutableSet()
        if (checked) {
            // Adding a present ID or removing an absent one leaves the set unchanged.
            newSet.add(friend.discordId)
        } else {
            newSet.remove(friend.discordId)
        }
        selectedUsers.value = newSet
    }
}
