/*
 * Returns a click handler that copies the chosen track name into both the search query and the
 * rename input.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

internal fun SelectTrack(
    trackName: String,
    trackSearchQuery: MutableState<String>,
    newTrackNameInput: MutableState<String>,
): () -> Unit {
    return { trackSearchQuery.value = trackName; newTrackNameInput.value = trackName }
}
