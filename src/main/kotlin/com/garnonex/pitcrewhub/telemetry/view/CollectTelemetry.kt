/*
 * Collects the telemetry service's flow and hands every emitted sample to a single
 * ReferenceLapFlowCollector built from the engines and Compose states passed in.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.telemetry.engine.ReferenceLapEngine
import com.garnonex.pitcrewhub.telemetry.engine.ShiftToneEngine
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService

/**
 * Collects the live telemetry flow and drives [ReferenceLapEngine] and [ShiftToneEngine].
 */
internal suspend fun collectTelemetry(
    telemetryService: GT7TelemetryService,
    referenceLapEngine: ReferenceLapEngine,
    shiftToneEngine: ShiftToneEngine,
    mainAnnouncedTrackId: MutableState<String?>,
    refLapBrakeBeepEnabled: State<Boolean>,
    refLapBeepOffsetFloat: State<Float>,
    shiftToneEnabled: State<Boolean>,
) {
    // collect suspends until the flow completes or the calling coroutine is cancelled. The State
    // objects themselves are passed in, not their current values, so the collector reads the
    // latest settings on each sample.
    telemetryService.telemetryFlow.collect(
        ReferenceLapFlowCollector(
            referenceLapEngine = referenceLapEngine,
            telemetryService = telemetryService,
            shiftToneEngine = shiftToneEngine,
            mainAnnouncedTrackId = mainAnnouncedTrackId,
            refLapBrakeBeepEnabled = refLapBrakeBeepEnabled,
            refLapBeepOffsetFloat = refLapBeepOffsetFloat,
            shiftToneEnabled = shiftToneEnabled,
        ),
    )
}
