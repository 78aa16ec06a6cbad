package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Renders one replay card slot by id from the frame in data. The timeline and gear history
 * buffers, the track points and the frame index are passed through to their cards unchanged.
 */
@Composable
fun RenderReplayCardSlot(
    cardId: String,
    data: GTData?,
    measurementSystem: MeasurementSystem,
    timelineHistory: InputHistoryBuffer,
    timelineVersion: Int,
    gearHistory: GearHistoryBuffer,
    gearHistoryVersion: Int,
    currentLapTime: Int,
    lapDataList: List<GTData>,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    carInfo: CarInfoEntity?,
    lap: SavedLapEntity? = null
) {
    // Each card id picks one card, and any unmatched id draws an empty tile, so a new card id
    // needs its own branch here. A null frame gives zeros, Offset.Zero for the map position and
    // lap 1. A saved lap's number or time is used only when it is above zero; otherwise the
    // frame's value is used. For example, lapNumber 0 falls back to data.currentLap, or 1 with no
    // frame. In session_stats, the last and best lap both take the saved lap time when it is
    // positive, and otherwise the frame's bestLap. The timeline and gear history cards get their
    // version and current values as lambdas, so they are read when the card calls them.
    when (cardId) {
        "speed" -> SpeedCard(
            speedMs = data?.carSpeed ?: 0f,
            measurementSystem = measurementSystem,
            carInfo = carInfo
        )
        "gear" -> GearCard(
            gear = data?.currentGear ?: 0,
            rpm = data?.rpm ?: 0f,
            revWarning = data?.rpmRevWarning ?: 0f,
            revLimiter = data?.rpmRevLimiter ?: 0f
        )
        "fuel" -> FuelCard(
            currentFuel = data?.currentFuel ?: 0f,
            fuelCapacity = data?.fuelCapacity ?: 0f,
            sessionFuelUsed = null,
            estimatedFuelRemainingLaps = null,
            measurementSystem = measurementSystem
        )
        "turbo" -> TurboCard(
            boostBar = data?.boost ?: 0f,
            oilPressureBar = data?.oilPressure ?: 0f,
            measurementSystem = measurementSystem
        )
        "tires" -> TireLayoutCard(
            data = data,
            measurementSystem = measurementSystem
        )
        "timeline" -> InputTimelineCard(
            history = timelineHistory,
            version = { timelineVersion },
            throttle = { data?.throttle ?: 0f },
            brake = { data?.brake ?: 0f }
        )
        "inputs" -> DriverInputsCard(data)
        "gear_history" -> GearHistoryCard(
            history = gearHistory,
            version = { gearHistoryVersion },
            currentGearFloat = { data?.currentGear?.toInt() ?: 0 }
        )
        "session_stats" -> SessionStatsCard(
            position = data?.currentPosition?.toInt() ?: 0,
            totalPositions = data?.totalPositions?.toInt() ?: 0,
            lap = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1,
            totalLaps = data?.totalLaps?.toInt() ?: 0,
            lastLapMillis = if (lap != null && lap.lapTimeMillis > 0) lap.lapTimeMillis else (data?.bestLap ?: 0),
            bestLapMillis = if (lap != null && lap.lapTimeMillis > 0) lap.lapTimeMillis else (data?.bestLap ?: 0)
        )
        "lap_fuel" -> LapFuelCard(
            lap = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1,
            totalLaps = data?.totalLaps?.toInt() ?: 0,
            currentFuel = data?.currentFuel ?: 0f,
            fuelCapacity = data?.fuelCapacity ?: 0f,
            measurementSystem = measurementSystem
        )
        "track_map" -> ReplayTrackMapCard(
            lapDataList = lapDataList,
            fullTrackPoints = fullTrackPoints,
            currentFrameIndex = currentFrameIndex,
            currentPosition = data?.let { Offset(it.positionX, it.positionZ) } ?: Offset.Zero
        )
        "engine_temps" -> EngineTempsCard(
            waterTemp = data?.waterTemp ?: 0f,
            oilTemp = data?.oilTemp ?: 0f,
            measurementSystem = measurementSystem
        )
        "gear_led" -> GearLedCard(
            gear = data?.currentGear ?: 0,
            rpm = data?.rpm ?: 0f,
            revWarning = data?.rpmRevWarning ?: 0f,
            revLimiter = data?.rpmRevLimiter ?: 0f
        )
        "steering_wheel" -> WheelRotationCard(
            angularVelocityY = data?.angularVelocityY ?: 0f,
            speedMs = data?.carSpeed ?: 0f
        )
        "centripetal_accel" -> CentripetalAccelerationCard(
            speedMs = data?.carSpeed ?: 0f,
            angularVelocityY = data?.angularVelocityY ?: 0f,
            throttle = data?.throttle ?: 0f,
            brake = data?.brake ?: 0f,
            lapNumber = if (lap != null && lap.lapNumber > 0) lap.lapNumber else data?.currentLap?.toInt() ?: 1
        )
        else -> {
            // Empty placeholder tile for unknown card ids
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1E293B), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp))
            )
        }
    }
}
