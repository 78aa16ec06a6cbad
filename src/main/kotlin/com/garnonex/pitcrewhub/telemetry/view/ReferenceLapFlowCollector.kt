/*
 * Feeds live telemetry samples taken in a race and not paused to two engines. The reference-lap
 * engine gets each sample when it has a lap loaded. The shift-tone engine gets it when shift tones
 * are enabled, and a beep plays when it returns true. Settings come from Compose State on every
 * sample, so toggles take effect without a new collector.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.playShiftBeepTone
import com.garnonex.pitcrewhub.telemetry.engine.ReferenceLapEngine
import com.garnonex.pitcrewhub.telemetry.engine.ShiftToneEngine
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that drives [ReferenceLapEngine] and [ShiftToneEngine] from the live
 * telemetry stream while in a race and not paused.
 */
internal class ReferenceLapFlowCollector(
    private val referenceLapEngine: ReferenceLapEngine,
    private val telemetryService: GT7TelemetryService,
    private val shiftToneEngine: ShiftToneEngine,
    private val mainAnnouncedTrackId: MutableState<String?>,
    private val refLapBrakeBeepEnabled: State<Boolean>,
    private val refLapBeepOffsetFloat: State<Float>,
    private val shiftToneEnabled: State<Boolean>,
) : FlowCollector<GTData> {
    override suspend fun emit(value: GTData) {
        // Samples outside a race or while paused reach neither engine.
        if (!value.inRace || value.isPaused) return
        if (referenceLapEngine.isLoaded()) {
            // The track name comes from the service's active track. Without one, the announced
            // track id is looked up in GT7TrackRepository, and the name is null if neither is set
            // or no id matches.
            referenceLapEngine.evaluate(
                value,
                refLapBrakeBeepEnabled.value,
                refLapBeepOffsetFloat.value,
                telemetryService.activeTrackName
                    ?: mainAnnouncedTrackId.value?.let { tid -> GT7TrackRepository.allTracks.firstOrNull { it.id == tid }?.nameLong },
            )
        }
        // && short-circuits, so processTelemetry is not called while disabled. After the check
        // above, inRace is always true here and isPaused is always false.
        if (shiftToneEnabled.value && shiftToneEngine.processTelemetry(
                currentRpm = value.rpm,
                currentGear = value.currentGear.toInt(),
                throttle = value.throttle,
                brake = value.brake,
                carSpeed = value.carSpeed,
                revWarningRpm = value.rpmRevWarning.toInt(),
                revLimitRpm = value.rpmRevLimiter.toInt(),
                carId = value.carId,
                inRace = value.inRace,
                isPaused = value.isPaused,
            )) {
            // The beep plays once for each sample where processTelemetry returned true.
            playShiftBeepTone(1400, 80, 0.9f)
        }
    }
}
