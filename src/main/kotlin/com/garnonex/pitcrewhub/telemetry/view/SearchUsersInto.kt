package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

suspend fun searchUsersInto(
    query: String,
    searchResults: MutableState<List<UserSearchDto>>,
    isSearching: MutableState<Boolean>,
) {
    val results = CloudTelemetryApiClient.searchUsers(query)
    searchResults.value = results
    // The busy flag clears only after the new results are stored.
    isSearching.value = false
}
