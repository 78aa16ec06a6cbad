/*
 * Runs a caller-supplied lap fetch and publishes its result while a searching flag is raised.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

suspend fun searchLaps(
    isSearching: MutableState<Boolean>,
    searchResults: MutableState<List<DisplayableCloudLap>>,
    fetchAndMapLaps: suspend () -> List<DisplayableCloudLap>
) {
    isSearching.value = true
    searchResults.value = fetchAndMapLaps()
    isSearching.value = false
}
