/*
 * Shares a lap with the chosen users, optionally adding every friend, and records success or an
 * error message in the caller's state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

suspend fun shareLapToTargets(
    lapId: String,
    selectedUsers: MutableState<Set<String>>,
    shareWithAllFriends: MutableState<Boolean>,
    friendsList: MutableState<List<UserSearchDto>>,
    shareSuccess: MutableState<Boolean?>,
    shareErrorMessage: MutableState<String?>,
    isSharing: MutableState<Boolean>,
) {
    // Works on a copy, so adding friends never changes selectedUsers.
    val targetsToShare = selectedUsers.value.toMutableSet()
    if (shareWithAllFriends.value) {
        // Both the marker and each friend's id are sent; the set drops duplicates, so a friend who
        // was also selected appears once.
        targetsToShare.add("ALL_FRIENDS")
        targetsToShare.addAll(friendsList.value.map { it.discordId })
    }
    val result = CloudTelemetryApiClient.shareLapDetailed(lapId, targetsToShare.toList())
    if (result.isSuccess) {
        shareSuccess.value = true
    } else {
        shareSuccess.value = false
        shareErrorMessage.value = result.exceptionOrNull()?.message ?: "Failed to share lap."
    }
    isSharing.value = false
}
