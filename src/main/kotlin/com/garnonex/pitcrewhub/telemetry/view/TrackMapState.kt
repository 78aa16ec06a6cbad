/*
 * Builds a track map from sampled car positions, held in Compose snapshot state so that drawing
 * code recomposes when it changes. recordPositionSample thins incoming samples by distance and
 * pedal state, adds null gaps across jumps and wipes everything after a very large jump.
 * onStartFinishLineCrossed closes the running lap, may store its measured length, and starts the
 * next lap at the crossing point. trackPoints spans all laps, while currentLapPoints holds only
 * points since the last crossing.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.sqrt

/** Observable track map state; a `null` entry in a point list marks a gap in the drawn line. */
class TrackMapState {
    val trackPoints = mutableStateListOf<MapDataPoint?>()
    val currentLapPoints = mutableStateListOf<MapDataPoint?>()

    /**
     * Stays 0 until a timed lap qualifies in onStartFinishLineCrossed, and returns to 0 after
     * clearAll.
     */
    var recordedLapLengthMeters by mutableStateOf(0f)

    var prevLap by mutableStateOf(-1)

    /**
     * fallbackStartFinishLine is not reset here.
     */
    fun clearAll() {
        trackPoints.clear()
        currentLapPoints.clear()
        recordedLapLengthMeters = 0f
        prevLap = -1
        startFinishLine = null
    }

    /** `null` until [onStartFinishLineCrossed] is called, and again after [clearAll]. */
    var startFinishLine by mutableStateOf<StartFinishLineMarker?>(null)

    var fallbackStartFinishLine by mutableStateOf<StartFinishLineMarker?>(null)

    fun onStartFinishLineCrossed(
        x: Float,
        z: Float,
        dirX: Float,
        dirZ: Float,
        speedKmh: Float = 0f,
        throttle: Float = 0f,
        brake: Float = 0f,
        steeringAngleDeg: Float = 0f,
        gear: Int = 0,
        completedTimedLap: Boolean = false,
    ) {
        // Segments that touch a null gap are skipped, so a lap with a jump measures short. For
        // example, (0,0), (3,4), null, (10,0) sums to 5.
        if (completedTimedLap && currentLapPoints.size >= 10) {
            var totalDist = 0f
            for (i in 0 until currentLapPoints.size - 1) {
                val p1 = currentLapPoints[i]
                val p2 = currentLapPoints[i + 1]
                if (p1 != null && p2 != null) {
                    totalDist += sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.z - p1.z) * (p2.z - p1.z))
                }
            }
            // Sums of 200 or less leave the previous length in place.
            if (totalDist > 200f) {
                recordedLapLengthMeters = totalDist
            }
        }
        // The list is cleared before the crossing point is added, so each new lap begins at the
        // line.
        currentLapPoints.clear()
        startFinishLine = StartFinishLineMarker(x, z, dirX, dirZ)
        val crossingPt = MapDataPoint(x, z, speedKmh, throttle, brake, steeringAngleDeg, gear)
        currentLapPoints.add(crossingPt)
        // The crossing point always starts the new lap but joins the whole-track line only if it
        // lies 1.5 to 150 from the last real point. A point 0.5 away is dropped as a duplicate.
        val lastTrackPt = trackPoints.lastOrNull { it != null }
        if (lastTrackPt == null) {
            trackPoints.add(crossingPt)
        } else {
            val dx = x - lastTrackPt.x
            val dz = z - lastTrackPt.z
            val dist = sqrt(dx * dx + dz * dz)
            if (dist >= 1.5f &&
                dist <= 150f
            ) {
                trackPoints.add(crossingPt)
            }
        }
    }

    fun recordPositionSample(
        positionX: Float,
        positionZ: Float,
        speedKmh: Float,
        throttle: Float = 0f,
        brake: Float = 0f,
        steeringAngleDeg: Float = 0f,
        gear: Int = 0,
        currentLap: Int,
    ) {
        // A position of exactly (0,0) is treated as no data.
        if (positionX == 0f && positionZ == 0f) return

        // Samples taken while currentLap is below 1 go only to trackPoints.
        val isTimedLapActive = currentLap >= 1

        val lastValidPoint = trackPoints.lastOrNull { it != null }
        if (lastValidPoint == null) {
            val start = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake, steeringAngleDeg, gear)
            trackPoints.add(start)
            if (isTimedLapActive) {
                currentLapPoints.add(start)
            }
        } else {
            val dist = sqrt(
                (positionX - lastValidPoint.x) * (positionX - lastValidPoint.x) +
                    (positionZ - lastValidPoint.z) * (positionZ - lastValidPoint.z),
            )

            // The comparison is against the last kept point, not the last sample, so a pedal
            // crossing the 5 threshold is caught even after dropped samples.
            val stateChanged = (brake > 5f) != (lastValidPoint.brake > 5f) ||
                (throttle > 5f) != (lastValidPoint.throttle > 5f)

            // clearAll here also drops startFinishLine and the recorded lap length.
            if (dist > 5000f) {
                clearAll()
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake, steeringAngleDeg, gear)
                trackPoints.add(next)
                if (isTimedLapActive) {
                    currentLapPoints.add(next)
                }
            } else if (dist > 150f) {
                trackPoints.add(null)
                if (isTimedLapActive) {
                    currentLapPoints.add(null)
                }
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake, steeringAngleDeg, gear)
                trackPoints.add(next)
                if (isTimedLapActive) {
                    currentLapPoints.add(next)
                }
            } else if (dist >= 4f ||
                (stateChanged && dist >= 1.5f)
            ) {
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake, steeringAngleDeg, gear)
                trackPoints.add(next)
                if (isTimedLapActive) {
                    currentLapPoints.add(next)
                }
            }
        }
    }
}
