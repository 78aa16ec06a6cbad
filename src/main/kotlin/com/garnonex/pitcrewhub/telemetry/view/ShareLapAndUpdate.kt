package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

/**
 * Suspend body of the Share button's onClick lambda. Shares the lap with the
 * selected users (plus all friends when that option is on), then stores the
 * result in shareSuccess and clears isSharing.
 */
internal suspend fun shareLapAndUpdate(
    lapId: String,
    selectedUsers: MutableState<Set<String>>,
    shareWithAllFriends: MutableState<Boolean>,
    friendsList: MutableState<List<UserSearchDto>>,
    shareSuccess: MutableState<Boolean>,
    isSharing: MutableState<Boolean>,
) {
    // Determine target users
    val targets = selectedUsers.value.toMutableSet()
    if (shareWithAllFriends.value) {
        // targets is a copy, so adding friends leaves selectedUsers untouched, and as a set a
        // friend who is also selected is sent once.
        targets.addAll(friendsList.value.map { it.discordId })
    }

    val success = CloudTelemetryApiClient.shareLap(lapId, targets.toList())
    shareSuccess.value = success
    // Cleared only after the result is stored.
    isSharing.value = false
}
