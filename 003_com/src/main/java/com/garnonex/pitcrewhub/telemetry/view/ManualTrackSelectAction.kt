/*
 * Wraps a track pick as a no-argument callback that writes four shared Compose states, then passes
 * the track id to the caller's handler.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

private class ManualTrackSelectAction(
    private val track: TrackMetadata,
    private val onManualTrackSelected: (String) -> Unit,
    private val userSelectedTrack: MutableState<TrackMetadata>,
    private val showLayoutPicker: MutableState<Boolean>,
    private val isTrackInfoExpanded: MutableState<Boolean>,
    private val expandTimerKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        userSelectedTrack.value = track
        showLayoutPicker.value = false
        isTrackInfoExpanded.value = true
        // Adding one on every call yields a new value even when the same track is picked again.
        expandTimerKey.value = expandTimerKey.value + 1
        onManualTrackSelected(track.id)
    }
}
