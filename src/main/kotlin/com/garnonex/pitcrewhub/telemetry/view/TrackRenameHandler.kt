/*
 * Starts a rename by storing the chosen track as the target and prefilling the input state with
 * that same name.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class TrackRenameHandler(private val trackToRename: MutableState<String?>, private val newTrackNameInput: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(trackName: String) {
        trackToRename.value = trackName
        newTrackNameInput.value = trackName
    }
}
