/*
 * Passes each lap it receives unchanged to the wrapped replay callback and adds nothing of its
 * own.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class ReplayLapForwarder(private val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit) : Function1<SavedLapEntity, Unit> {
    override fun invoke(lap: SavedLapEntity) {
        triggerReplayLapWithVideo(lap)
    }
}
