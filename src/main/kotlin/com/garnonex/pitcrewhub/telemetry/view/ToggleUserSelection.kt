package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

/**
 * Checkbox callback for a search-result row. Adds or removes the user's
 * discord ID in the shared selectedUsers state.
 */
internal class ToggleUserSelection(
    private val user: UserSearchDto,
    private val selectedUsers: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val newSet = selectedUsers.value.toMutableSet()
        if (checked) {
            newSet.add(user.discordId)
        } else {
            newSet.remove(user.discordId)
        }
        selectedUsers.value = newSet
    }
}
