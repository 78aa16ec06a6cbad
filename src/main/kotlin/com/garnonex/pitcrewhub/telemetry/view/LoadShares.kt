/*
 * Fills Compose state with sharing data for one lap: first the friend list, then the lap's current
 * shares, with a loading flag raised around both fetches.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

internal suspend fun loadShares(
    lap: TelemetryLapDto,
    isLoadingShares: MutableState<Boolean>,
    friends: MutableState<List<UserSearchDto>>,
    currentShares: MutableState<Set<String>>
) {
    isLoadingShares.value = true
    friends.value = CloudTelemetryApiClient.getFriends()
    val uuid = lap.id
    // Turning the list into a set drops duplicate entries.
    currentShares.value = CloudTelemetryApiClient.getLapShares(uuid).toSet()
    isLoadingShares.value = false
}
