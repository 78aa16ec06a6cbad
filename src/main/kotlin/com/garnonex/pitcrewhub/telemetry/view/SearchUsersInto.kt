/*
 * Runs a user search through the cloud client, then stores the results and clears the searching
 * flag.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun searchUsersInto(
    query: String,
    searchResults: MutableState<List<UserSearchDto>>,
    isSearching: MutableState<Boolean>,
) {
    val results = CloudTelemetryApiClient.searchUsers(query)
    // A search cancelled for a newer query stores nothing.
    currentCoroutineContext().ensureActive()
    searchResults.value = results
    // A cancelled run leaves isSearching unchanged, since ensureActive throws before this line.
    isSearching.value = false
}
