package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click callback of the "add friend" button. Launches a coroutine on the
 * captured CoroutineScope that runs `addFriendAndReload` for the user.
 */
internal class AddFriendClick(
    private val coroutineScope: CoroutineScope,
    private val user: UserSearchDto,
    private val friendsList: MutableState<List<UserSearchDto>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the job belongs to the scope, so cancelling the scope also
        // cancels a pending add or reload.
        coroutineScope.launch {
            addFriendAndReload(user, friendsList)
        }
    }
}
