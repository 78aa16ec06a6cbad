/*
 * Callback that writes its captured track into the shared selection state, then sets the expanded
 * flag to false; both writes happen on every call.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

internal class SelectTrackAndCollapse(
    private val track: TrackMetadata,
    private val selectedTrackState: MutableState<TrackMetadata?>,
    private val expandedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        selectedTrackState.value = track
        expandedState.value = false
    }
}
