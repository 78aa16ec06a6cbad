/*
 * Adds the user as a friend through the cloud client, then reloads the friends list.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

suspend fun addFriendAndRefresh(user: UserSearchDto, friendsList: MutableState<List<UserSearchDto>>) {
    val success = CloudTelemetryApiClient.addFriend(user.discordId)
    // On failure, friendsList keeps its previous contents and nothing is refetched.
    if (success) {
        friendsList.value = CloudTelemetryApiClient.getFriends()
    }
}
