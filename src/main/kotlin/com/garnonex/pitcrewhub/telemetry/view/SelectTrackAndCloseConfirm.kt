/*
 * Callback that stores its captured track as the selected one, then writes false to the
 * confirm-expanded state so that flag is cleared on every call.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

internal class SelectTrackAndCloseConfirm(
    private val track: TrackMetadata,
    private val selectedTrackState: MutableState<TrackMetadata?>,
    private val confirmTrackExpandedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        selectedTrackState.value = track
        confirmTrackExpandedState.value = false
    }
}
