/*
 * Consumes GTData packets one emit call at a time and, for each, drives the reference-lap engine,
 * the shift-tone engine, the input and gear history buffers and a running lap-distance total.
 * Nothing past the engine calls runs unless the packet is in race and not paused. Mutable state
 * lives in caller-supplied Compose state holders and a trace list, so the version counters,
 * previous position and lap distance written here are visible to anything holding the same
 * objects.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.garnonex.pitcrewhub.playShiftBeepTone
import com.garnonex.pitcrewhub.telemetry.engine.ReferenceLapEngine
import com.garnonex.pitcrewhub.telemetry.engine.ShiftToneEngine
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.sqrt
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

class TelemetryPacketCollector(
    private val referenceLapEngine: ReferenceLapEngine,
    private val shiftToneEngine: ShiftToneEngine,
    private val inputHistory: InputHistoryBuffer,
    private val gearHistory: GearHistoryBuffer,
    private val currentLapTrace: MutableList<LapDistancePoint>,
    private val refLapBrakeBeepEnabledDelegate: State<Boolean>,
    private val refLapBeepOffsetFloatDelegate: State<Float>,
    private val shiftToneEnabledDelegate: State<Boolean>,
    private val activeCardIdsDelegate: State<Set<String>>,
    private val historyVersionDelegate: MutableState<Int>,
    private val gearHistoryVersionDelegate: MutableState<Int>,
    private val prevPosXDelegate: MutableState<Float>,
    private val prevPosYDelegate: MutableState<Float>,
    private val prevPosZDelegate: MutableState<Float>,
    private val lastPacketTimeMarkDelegate: MutableState<ComparableTimeMark?>,
    private val lapDistanceMetersDelegate: MutableState<Float>,
    private val currentLapTimeMsDelegate: MutableState<Int>,
    private val highPrecisionLapTimeMsDelegate: MutableState<Int>
) : FlowCollector<GTData> {
    /**
     * Delegated properties read and write the holders' value on each access, so settings changed
     * elsewhere take effect from the next packet.
     */
    private val refLapBrakeBeepEnabled: Boolean by refLapBrakeBeepEnabledDelegate
    private val refLapBeepOffsetFloat: Float by refLapBeepOffsetFloatDelegate
    private val shiftToneEnabled: Boolean by shiftToneEnabledDelegate
    private val activeCardIds: Set<String> by activeCardIdsDelegate
    private var historyVersion: Int by historyVersionDelegate
    private var gearHistoryVersion: Int by gearHistoryVersionDelegate
    private var prevPosX: Float by prevPosXDelegate
    private var prevPosY: Float by prevPosYDelegate
    private var prevPosZ: Float by prevPosZDelegate
    private var lastPacketTimeMark: ComparableTimeMark? by lastPacketTimeMarkDelegate
    private var lapDistanceMeters: Float by lapDistanceMetersDelegate
    private val currentLapTimeMs: Int by currentLapTimeMsDelegate
    private var highPrecisionLapTimeMs: Int by highPrecisionLapTimeMsDelegate

    override suspend fun emit(packet: GTData) {
        // The reference lap is evaluated only when one is loaded, with the brake-beep flag and
        // offset read at this moment.
        if (packet.inRace && !packet.isPaused && referenceLapEngine.isLoaded()) {
            referenceLapEngine.evaluate(
                packet,
                refLapBrakeBeepEnabled,
                refLapBeepOffsetFloat
            )
        }
        if (shiftToneEnabled && packet.inRace && !packet.isPaused) {
            val shouldBeep = shiftToneEngine.processTelemetry(
                packet.rpm,
                packet.currentGear,
                packet.throttle,
                packet.brake,
                packet.carSpeed,
                packet.rpmRevWarning,
                packet.rpmRevLimiter,
                packet.carId,
                packet.inRace,
                packet.isPaused
            )
            if (shouldBeep) {
                playShiftBeepTone(1400, 80, 0.9f)
            }
        }
        if (packet.inRace && !packet.isPaused) {
            // History is recorded only for cards whose id is active, and bumping the version gives
            // observers a changed value after each append to a buffer.
            if (activeCardIds.contains("timeline")) {
                inputHistory.add(packet.throttle, packet.brake)
                historyVersion++
            }
            if (activeCardIds.contains("gear_history")) {
                gearHistory.add(
                    packet.currentGear,
                    packet.rpm,
                    packet.carId,
                    packet.rpmRevWarning,
                    packet.rpmRevLimiter
                )
                gearHistoryVersion++
            }
            // An all-zero previous position is taken as the first sample, so only the time mark is
            // set and no distance is added; a real position exactly at the origin is treated the
            // same way.
            if (prevPosX == 0f && prevPosY == 0f && prevPosZ == 0f) {
                lastPacketTimeMark = TimeSource.Monotonic.markNow()
            } else {
                val dx = packet.positionX - prevPosX
                val dy = packet.positionY - prevPosY
                val dz = packet.positionZ - prevPosZ
                val distCoords = sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
                // Jumps of 150 m or more (resets, teleports) are not counted as driven distance.
                if (distCoords < 150f) {
                    val currentMark = TimeSource.Monotonic.markNow()
                    var distSpeed = distCoords.toDouble()
                    lastPacketTimeMark?.let { lastMark ->
                        val dtSeconds = (currentMark - lastMark).inWholeMicroseconds / 1_000_000.0
                        // The speed estimate replaces the position delta only for gaps from 1 ms
                        // to 500 ms; otherwise distSpeed stays equal to distCoords and the blend
                        // reduces to distCoords.
                        if (dtSeconds in 0.001..0.500) {
                            distSpeed = (packet.carSpeed * dtSeconds)
                        }
                    }
                    lastPacketTimeMark = currentMark
                    // Blend the position delta with the speed-integrated distance to smooth out noise.
                    val alpha = 0.15
                    // Example: distCoords 1.0, carSpeed 50 and dt 0.016 s give distSpeed 0.8, so
                    // blendedDist is 0.15*1.0 + 0.85*0.8 = 0.83.
                    val blendedDist = (alpha * distCoords) + (1.0 - alpha) * distSpeed
                    lapDistanceMeters += blendedDist.toFloat()
                } else {
                    // After a large jump the time mark restarts and no distance is added, but the
                    // previous position is still updated below, so the next delta is measured from
                    // the new spot.
                    lastPacketTimeMark = TimeSource.Monotonic.markNow()
                }
            }
            prevPosX = packet.positionX
            prevPosY = packet.positionY
            prevPosZ = packet.positionZ
            // Lap time comes from currentLapTimeMsDelegate rather than the packet, and
            // highPrecisionLapTimeMs is set to that same value.
            val packetLapTimeMs = currentLapTimeMs
            highPrecisionLapTimeMs = packetLapTimeMs
            if (activeCardIds.contains("stint_delta") || activeCardIds.contains("track_map") || activeCardIds.contains(
                    "corner_analysis"
                )
            ) {
                // A trace point is added for the first sample, then only once lap distance has
                // grown by at least 2 m since the last point; with a last point at 8.5 m, 10.0 m
                // is skipped and 10.5 m is added.
                if (currentLapTrace.isEmpty() || lapDistanceMeters - currentLapTrace.last().distanceMeters >= 2f) {
                    currentLapTrace.add(
                        LapDistancePoint(
                            lapDistanceMeters,
                            packetLapTimeMs,
                            packet.carSpeed
                        )
                    )
                }
            }
        }
    }
}
