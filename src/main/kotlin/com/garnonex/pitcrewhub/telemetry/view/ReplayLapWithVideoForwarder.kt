/*
 * Does the same as ReplayLapForwarder: hands each received lap unchanged to the wrapped callback.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class ReplayLapWithVideoForwarder(private val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit) : Function1<SavedLapEntity, Unit> {
    override fun invoke(lap: SavedLapEntity) {
        triggerReplayLapWithVideo(lap)
    }
}
