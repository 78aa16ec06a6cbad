/*
 * Consumes telemetry packets as a flow collector and ignores any packet outside a race or while
 * paused. Each packet feeds the stint tracker and, depending on which dashboard cards are active,
 * the input and gear history buffers, bumping a version counter for each. A lap number that
 * differs from lastSampledLapNumber triggers lap handling: a one-lap forward step reports a
 * start/finish crossing to the track map, finished lap traces are stored, and distance, position
 * and timing state is reset. Any other packet integrates lap distance from position and speed,
 * computes lap time from monotonic marks and appends spaced trace points. All mutable state comes
 * from the constructor and is shared with its owner.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.telemetry.engine.StintFuelShiftTracker
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.sqrt
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

/**
 * Every counter, mark, map and trace updated here is a constructor argument, so the caller owns it
 * and sees each change directly.
 */
internal class TelemetryPacketCollector(
    private val stintShiftTracker: StintFuelShiftTracker,
    private val inputHistory: InputHistoryBuffer,
    private val gearHistory: GearHistoryBuffer,
    private val dashboardTrackMapState: TrackMapState,
    private val completedLapTraceByLapNum: MutableMap<Int, List<LapDistancePoint>>,
    private val currentLapTrace: MutableList<LapDistancePoint>,
    private val completedLapDistByLapNum: MutableMap<Int, Float>,
    private val currentStintIndex: MutableState<Int>,
    private val isTimeTrialMode: MutableState<Boolean>,
    private val fuelConsumptions: MutableState<List<Float>>,
    private val activeCardIds: State<Set<String>>,
    private val historyVersion: MutableState<Int>,
    private val gearHistoryVersion: MutableState<Int>,
    private val lastSampledLapNumber: MutableState<Int>,
    private val prevPosX: MutableState<Float>,
    private val prevPosZ: MutableState<Float>,
    private val lapDistanceMeters: MutableState<Float>,
    private val prevPosY: MutableState<Float>,
    private val lastPacketTimeMark: MutableState<ComparableTimeMark?>,
    private val packetLapStartMark: MutableState<ComparableTimeMark?>,
    private val highPrecisionLapTimeMs: MutableState<Int>,
    private val lapStartMark: MutableState<ComparableTimeMark?>,
    private val totalPausedDurationMs: MutableState<Long>,
    private val lapStartTrackTimeMs: MutableState<Int>,
    private val currentLapTimeMs: MutableState<Int>,
    private val highPrecisionDeltaEnabled: State<Boolean>
) : FlowCollector<GTData> {

    // Handles each incoming telemetry packet while racing and not paused
    override suspend fun emit(packet: GTData) {
        // Returning early leaves every mark and position untouched, so the first racing packet
        // after a pause measures its gap from the last mark set before it.
        if (!packet.inRace || packet.isPaused) return

        // Update the stint/fuel/shift tracker with every packet
        stintShiftTracker.onTelemetryPacket(
            packet = packet,
            currentStintIndex = currentStintIndex.value,
            isTimeTrial = isTimeTrialMode.value,
            hasActiveFuelConsumption = fuelConsumptions.value.isNotEmpty()
        )

        // Record driver inputs when an input history card is shown
        if (activeCardIds.value.contains("timeline") || activeCardIds.value.contains("steering_history")) {
            inputHistory.add(packet.throttle, packet.brake, packet.steeringAngleDegrees)
            // The buffer reference never changes, so bumping this counter gives state readers a
            // changed value to react to.
            historyVersion.value += 1
        }

        // Sync raw telemetry gear logs
        if (activeCardIds.value.contains("gear_history")) {
            gearHistory.add(packet.currentGear.toInt(), packet.rpm, packet.carId, packet.rpmRevWarning.toInt(), packet.rpmRevLimiter.toInt())
            gearHistoryVersion.value += 1
        }

        // Lap change handling
        val packetLapInt = packet.currentLap.toInt()
        // Any mismatch counts as a lap change, including the very first packet; a previous value
        // of -1 is handled below as nothing sampled yet.
        if (packetLapInt != lastSampledLapNumber.value) {
            val prevSampledLap = lastSampledLapNumber.value
            val priorX = prevPosX.value
            val priorZ = prevPosZ.value

            // Only a step of exactly one lap counts as a crossing: 3 to 4 qualifies, while 3 to 5
            // does not.
            if (prevSampledLap >= 0 && packetLapInt == prevSampledLap + 1) {
                // Horizontal X/Z distance from the last stored position; a prior position at the
                // origin yields 0, so an unset position never looks like a jump.
                val crossingJumpDist = if (priorX == 0f && priorZ == 0f) 0f
                else sqrt(((packet.positionX - priorX) * (packet.positionX - priorX) + (packet.positionZ - priorZ) * (packet.positionZ - priorZ)).toDouble()).toFloat()

                val inPitNow = (packet.flags and 0x40) != 0
                // A packet with speed of 0.5 or less sitting exactly at the origin is treated as
                // carrying no real position.
                val hasValidCrossingSample = packet.carSpeed > 0.5f || packet.positionX != 0f || packet.positionZ != 0f

                // A jump of 150 or more, inPitNow, or an invalid sample drops the partial lap
                // points instead of recording a crossing.
                if (!(crossingJumpDist < 150f && !inPitNow && hasValidCrossingSample)) {
                    dashboardTrackMapState.currentLapPoints.clear()
                } else {
                    val velMag = sqrt((packet.velocityX * packet.velocityX + packet.velocityZ * packet.velocityZ).toDouble()).toFloat()
                    // Direction prefers horizontal velocity, then the position delta, then a fixed
                    // +X vector; velocity (0.3, 0.2) has magnitude about 0.36, below 0.5, so the
                    // delta is used if it spans at least 0.5.
                    val (sfDirX, sfDirZ) = if (velMag >= 0.5f) {
                        packet.velocityX to packet.velocityZ
                    } else if (crossingJumpDist >= 0.5f) {
                        (packet.positionX - priorX) to (packet.positionZ - priorZ)
                    } else {
                        1f to 0f
                    }

                    // completedTimedLap is true only when the lap being left was lap 1 or later,
                    // so leaving lap 0 is not counted as a timed lap.
                    dashboardTrackMapState.onStartFinishLineCrossed(
                        x = packet.positionX,
                        z = packet.positionZ,
                        dirX = sfDirX,
                        dirZ = sfDirZ,
                        speedKmh = packet.carSpeed,
                        throttle = packet.throttle,
                        brake = packet.brake,
                        steeringAngleDeg = packet.steeringAngleDegrees,
                        gear = packet.currentGear.toInt(),
                        completedTimedLap = prevSampledLap >= 1
                    )
                }
                dashboardTrackMapState.prevLap = packetLapInt
            } else if (prevSampledLap != -1 && packetLapInt < prevSampledLap) {
                // A lower lap number than before, such as a restart, discards the current lap
                // points.
                dashboardTrackMapState.currentLapPoints.clear()
                dashboardTrackMapState.prevLap = packetLapInt
            } else {
                dashboardTrackMapState.prevLap = packetLapInt
            }

            // Save finished lap data
            if (lastSampledLapNumber.value >= 1 && packetLapInt > lastSampledLapNumber.value) {
                // Stored only when moving forward from lap 1 or later, so a skip from 2 to 4 still
                // stores lap 2; toList copies the trace because it is cleared just below.
                completedLapTraceByLapNum[lastSampledLapNumber.value] = currentLapTrace.toList()
                completedLapDistByLapNum[lastSampledLapNumber.value] = lapDistanceMeters.value
            } else if (packetLapInt < lastSampledLapNumber.value) {
                // Going backward in lap number empties both stored-lap maps, so stored laps start
                // over.
                completedLapTraceByLapNum.clear()
                completedLapDistByLapNum.clear()
            }

            // Reset tracking variables for the new lap
            currentLapTrace.clear()
            lapDistanceMeters.value = 0f
            prevPosX.value = packet.positionX
            prevPosY.value = packet.positionY
            prevPosZ.value = packet.positionZ
            // One mark starts both the packet interval and the lap clock, so the next tick's lap
            // time is measured from this transition.
            val transitionMark = TimeSource.Monotonic.markNow()
            lastPacketTimeMark.value = transitionMark
            packetLapStartMark.value = transitionMark
            lastSampledLapNumber.value = packetLapInt
            highPrecisionLapTimeMs.value = 0
            // Seeding the trace at distance 0 and time 0 gives the spacing check on later ticks a
            // previous point.
            currentLapTrace.add(LapDistancePoint(0f, 0, packet.carSpeed, packet.positionX, packet.positionY, packet.positionZ, packet.timeOnTrack))
        } else {
            // --- Standard Ticks ---
            if (prevPosX.value == 0f && prevPosY.value == 0f && prevPosZ.value == 0f) {
                // An all-zero previous position counts as unset, so only the time mark is
                // refreshed and no distance is added.
                lastPacketTimeMark.value = TimeSource.Monotonic.markNow()
            } else {
                val dx = packet.positionX - prevPosX.value
                val dy = packet.positionY - prevPosY.value
                val dz = packet.positionZ - prevPosZ.value
                val distCoords = sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()

                // Moves of 150 or more in one tick add no distance; only the mark is reset.
                if (distCoords < 150f) {
                    val nowMark = TimeSource.Monotonic.markNow()
                    val lastMark = lastPacketTimeMark.value
                    val speedMps = packet.carSpeed / 3.6

                    val distSpeed = if (lastMark != null) {
                        val dtSeconds = (nowMark - lastMark).inWholeMicroseconds / 1_000_000.0
                        // Speed-based distance is used only for gaps of 1 ms to 0.5 s; 180 km/h is
                        // 50 m/s, so a 0.02 s gap gives 1 m, while outside that window or without
                        // a mark the coordinate distance is used.
                        if (dtSeconds in 0.001..0.5) speedMps * dtSeconds else distCoords.toDouble()
                    } else distCoords.toDouble()

                    lastPacketTimeMark.value = nowMark
                    val alpha = 0.15
                    // Coordinate distance weighs 15% and speed distance 85%: 1.2 from coordinates
                    // and 1.0 from speed add 0.15*1.2 + 0.85*1.0 = 1.03.
                    val blendedDist = alpha * distCoords + (1.0 - alpha) * distSpeed
                    lapDistanceMeters.value += blendedDist.toFloat()
                } else {
                    lastPacketTimeMark.value = TimeSource.Monotonic.markNow()
                }
            }
            // Positions update even after a skipped jump, so the next tick measures from the new
            // spot.
            prevPosX.value = packet.positionX
            prevPosY.value = packet.positionY
            prevPosZ.value = packet.positionZ

            // Prefer the packet-driven lap start mark, falling back to the general lap start mark
            val activeMark = packetLapStartMark.value ?: lapStartMark.value
            val exactPacketLapTimeMs = when {
                // Elapsed time since the mark minus totalPausedDurationMs, clamped at 0: 65,000 ms
                // elapsed with 2,000 ms paused gives 63,000.
                activeMark != null && !packet.isPaused -> {
                    val nowMark = TimeSource.Monotonic.markNow()
                    val elapsedDuration = nowMark - activeMark
                    (elapsedDuration.inWholeMilliseconds - totalPausedDurationMs.value).coerceAtLeast(0L).toInt()
                }
                // Without a mark, the lap time is the timeOnTrack difference from the lap's start
                // value, used only when that start is positive and not ahead of the packet;
                // otherwise currentLapTimeMs is kept.
                lapStartTrackTimeMs.value > 0 && packet.timeOnTrack >= lapStartTrackTimeMs.value && !packet.isPaused -> {
                    (packet.timeOnTrack - lapStartTrackTimeMs.value).coerceAtLeast(0)
                }
                else -> currentLapTimeMs.value
            }
            // Written on every tick, so the lap time updates even when no trace point is added.
            highPrecisionLapTimeMs.value = exactPacketLapTimeMs

            // A point is added only once distance advances by the spacing from the last point: at
            // 2.0, a point at 10.0 followed by 11.5 adds nothing, and 12.1 adds one.
            val minSpacing = if (highPrecisionDeltaEnabled.value) 0.25f else 2.0f
            if (currentLapTrace.isEmpty() || lapDistanceMeters.value - currentLapTrace.last().distanceMeters >= minSpacing) {
                currentLapTrace.add(LapDistancePoint(lapDistanceMeters.value, exactPacketLapTimeMs, packet.carSpeed, packet.positionX, packet.positionY, packet.positionZ, packet.timeOnTrack))
            }
        }
    }
}
