package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.telemetry.engine.ReferenceLapEngine
import com.garnonex.pitcrewhub.telemetry.engine.ShiftToneEngine
import com.garnonex.pitcrewhub.telemetry.model.CarShiftProfile
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService

/**
 * The dashboard's audio cues: creates the shift-tone and reference-lap engines and feeds them the live stream
 * through [collectTelemetry] while the dashboard is shown. The reference lap set for the live track and car
 * (ref_lap_mapping) is loaded whenever either changes, the shift tone follows the live car and the offset
 * setting, and [voiceCommands] sees every frame.
 */
@Composable
internal fun DashboardAudioCues(
    telemetryService: GT7TelemetryService,
    voiceCommands: VoiceCommandHandler,
    mainAnnouncedTrackId: MutableState<String?> = remember { mutableStateOf(null) },
) {
    val referenceLapEngine = remember { ReferenceLapEngine() }
    val shiftToneEngine = remember { ShiftToneEngine() }
    val refLapBrakeBeepEnabled = SettingsManager.refLapBrakeBeepEnabledFlow.collectAsState(true)
    val refLapBeepOffsetFloat = SettingsManager.refLapBeepOffsetFloatFlow.collectAsState(10f)
    val shiftToneEnabled = SettingsManager.shiftToneEnabledFlow.collectAsState(false)
    val shiftToneOffset = SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(10f)
    val refLapMapping = SettingsManager.refLapMappingFlow.collectAsState(emptyMap())

    LaunchedEffect(shiftToneOffset.value) {
        shiftToneEngine.earlyTriggerPercentage = shiftToneOffset.value / 100f
    }
    LaunchedEffect(telemetryService) {
        collectTelemetry(
            telemetryService, referenceLapEngine, shiftToneEngine, mainAnnouncedTrackId,
            refLapBrakeBeepEnabled, refLapBeepOffsetFloat, shiftToneEnabled,
        )
    }
    LaunchedEffect(telemetryService, refLapMapping.value) {
        var lastCarId = -1
        var loadedKey: String? = null
        telemetryService.telemetryFlow.collect { frame ->
            voiceCommands.observe(frame)
            if (frame.carId != lastCarId) {
                lastCarId = frame.carId
                shiftToneEngine.setCarProfile(CarShiftProfile(carId = frame.carId, revLimitRpm = frame.rpmRevLimiter.toInt().takeIf { it > 0 } ?: 8000))
            }
            val trackName = telemetryService.activeTrackName
                ?: mainAnnouncedTrackId.value?.let { tid -> GT7TrackRepository.allTracks.firstOrNull { it.id == tid }?.nameLong }
            val key = trackName?.let { "${it}_${frame.carId}" }
            if (key != loadedKey) {
                loadedKey = key
                loadMappedReferenceLap(referenceLapEngine, trackName, frame.carId, refLapMapping.value)
            }
        }
    }
}

/**
 * Loads the lap that [mapping] sets as reference for [trackName] and [carId] into [engine], or clears the engine
 * when there is none (or its file can't be read). Returns whether a reference is loaded.
 */
internal suspend fun loadMappedReferenceLap(
    engine: ReferenceLapEngine,
    trackName: String?,
    carId: Int,
    mapping: Map<String, Long>,
): Boolean {
    val lapId = trackName?.let { mapping["${it}_$carId"] }
    val lap = lapId?.let { getAppDatabase().savedLapDao().getLapById(it) }
    if (lap == null) {
        engine.clear()
        return false
    }
    engine.loadReferenceLap(GT7TelemetryService.loadLapData(lap), lap.trackName, lap.carId)
    return engine.isLoaded()
}
