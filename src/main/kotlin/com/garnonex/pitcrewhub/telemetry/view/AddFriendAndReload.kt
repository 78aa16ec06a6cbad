package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

/**
 * Suspend body of the "add friend" lambda. Adds the user as a friend and, on
 * success, reloads the friends list into friendsList.
 */
internal suspend fun addFriendAndReload(
    user: UserSearchDto,
    friendsList: MutableState<List<UserSearchDto>>,
) {
    val success = CloudTelemetryApiClient.addFriend(user.discordId)
    // On failure friendsList keeps its old value and no reload is requested.
    if (!success) return

    val friends = CloudTelemetryApiClient.getFriends()
    // The list is refetched rather than appending user locally.
    friendsList.value = friends
}
