package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Renders the comparison card selected by its card type, or an empty box for unknown types.
@Composable
private fun ComparisonCardSlot(
    cardType: String,
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    activeLap1Data: GTData?,
    activeLap2Data: GTData?,
    isMetric: Boolean,
    measurementSystem: MeasurementSystem,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
) {
    // The outer Box fills the slot, so every card and the blank fallback take the same full size.
    Box(modifier = Modifier.fillMaxSize()) {
        // Keys are matched exactly, so a misspelled or unrecognised type shows the blank Box
        // instead of failing. Cards for live values get only the current frames, which may be
        // null. Cards that draw a trace or a position get the full frame lists with both frame
        // indices. Only the three history cards take zoomWindowMs and maxDurationMs.
        when (cardType) {
            "session_stats" -> DualSessionStatsCard(lap1, lap2, activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "fuel" -> DualFuelCard(activeLap1Data, activeLap2Data, measurementSystem, Modifier.fillMaxSize())
            "tires" -> DualTiresCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "centripetal_accel" -> DualCentripetalAccelerationCard(activeLap1Data, activeLap2Data, lap1DataList, lap2DataList, Modifier.fillMaxSize())
            "speed" -> DualSpeedCard(activeLap1Data, activeLap2Data, isMetric, Modifier.fillMaxSize())
            "rpm" -> DualRpmCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "gear" -> DualGearLiveCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "delta" -> DualDeltaCard(lap1, lap2, lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, Modifier.fillMaxSize())
            "track_map" -> DualTrackMapCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, Modifier.fillMaxSize())
            "inputs" -> DualPedalsCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "lap_fuel" -> DualLapFuelCard(activeLap1Data, activeLap2Data, lap1, lap2, measurementSystem, Modifier.fillMaxSize())
            "distance" -> DualDistanceCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, Modifier.fillMaxSize())
            "gear_history" -> DualGearHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "engine_temps" -> DualEngineTempsCard(activeLap1Data, activeLap2Data, measurementSystem, Modifier.fillMaxSize())
            "turbo" -> DualTurboCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "speed_history" -> DualSpeedHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, isMetric, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "gear_led" -> DualGearLedCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            "pedal_history" -> DualPedalHistoryCard(lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs, maxDurationMs, Modifier.fillMaxSize())
            "steering_wheel" -> DualWheelRotationCard(activeLap1Data, activeLap2Data, Modifier.fillMaxSize())
            else -> Box(modifier = Modifier.fillMaxSize())
        }
    }
}
