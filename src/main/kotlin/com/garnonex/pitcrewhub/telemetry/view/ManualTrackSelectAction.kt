package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/**
 * Manual track selection flow:
 * - Remembers the chosen track
 * - Closes picker
 * - Expands the track info panel and notifies the caller.
 */
internal class ManualTrackSelectAction(
    private val track: TrackMetadata,
    private val onManualTrackSelected: (String) -> Unit,
    private val userSelectedTrack: MutableState<TrackMetadata?>,
    private val showLayoutPicker: MutableState<Boolean>,
    private val isTrackInfoExpanded: MutableState<Boolean>,
    private val expandTimerKey: MutableState<Int>,
) : () -> Unit {
    /**
     * State is written before the callback runs, so the caller already sees the chosen track, the
     * closed picker and the expanded panel.
     */
    override fun invoke() {
        // Treat as "user intent"
        userSelectedTrack.value = track
        showLayoutPicker.value = false

        // Keep the panel visible after manual selection; bumping the key restarts its timer
        isTrackInfoExpanded.value = true
        // Only the change in value matters: at Int.MAX_VALUE this wraps to Int.MIN_VALUE, which
        // still differs.
        expandTimerKey.value++

        onManualTrackSelected(track.id)
    }
}
