package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto

/**
 * Suspend body of the Search button's onClick lambda. Runs the user search,
 * stores the results and clears the isSearching flag.
 */
internal suspend fun searchUsersAndUpdate(
    query: String,
    searchResults: MutableState<List<UserSearchDto>>,
    isSearching: MutableState<Boolean>,
) {
    val results = CloudTelemetryApiClient.searchUsers(query)
    // Replaces the previous results wholesale rather than merging.
    searchResults.value = results
    // Stored results come first, so the flag turns off with the new list in place.
    isSearching.value = false
}
