package com.garnonex.pitcrewhub.telemetry.engine

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.playBrakeBeepTone
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.sqrt

/**
 * Detects braking zones in a reference lap and triggers a pre-brake cue
 * ("brake beep") before the driver reaches the same braking point in live
 * telemetry.
 *
 * The reference lap carries trackName/carId metadata for safety validation.
 */
class ReferenceLapEngine(
    private val onTriggerBrakeBeep: (Float) -> Unit = { gain ->
        playBrakeBeepTone(gain)
    },
) {
    companion object {
        // ── Brake zone detection thresholds ──────────────────────────────
        /** Minimum brake pedal pressure to start a braking zone (0–100%). */
        const val BRAKE_ONSET_THRESHOLD_PCT = 15f
        /** Brake pedal pressure below which the zone is considered ended. */
        const val BRAKE_RELEASE_THRESHOLD_PCT = 5f
        /** Minimum length in metres for a brake zone to be worth recording. */
        const val MIN_BRAKE_ZONE_DURATION_METERS = 8f
        /** Minimum speed drop in km/h during a zone to be considered meaningful. */
        const val MIN_SPEED_DROP_KMH = 8f
        /** Minimum separation between consecutive zones; closer zones are dropped. */
        const val MIN_ZONE_SEPARATION_METERS = 35f

        // ── Live matching thresholds ─────────────────────────────────────
        /** Maximum squared distance (m²) between live car and nearest reference point to consider on-track. */
        const val MAX_TRACK_PROJECTION_DISTANCE_SQ = 900f
        /** Cooldown between two brake beeps to prevent spamming. */
        const val BEEP_COOLDOWN_MS = 650L
    }

    // ── State ─────────────────────────────────────────────────────────────
    private var referenceLapData: List<GTData> = emptyList()
    // Entry i is the path length from frame 0 to frame i. It must match referenceLapData in size,
    // which evaluate checks.
    private var cumulativeDistances: FloatArray = FloatArray(0)
    private var totalLapDistanceMeters: Float = 0f
    private var brakingZones: List<ReferenceBrakingZone> = emptyList()

    /** Track name recorded with the reference lap; used for safety validation. */
    private var referenceTrackName: String = ""
    /** Car ID recorded with the reference lap; used for safety validation. */
    private var referenceCarId: Int = 0

    @Volatile
    private var isReferenceLapLoaded: Boolean = false

    // The local search window is centred on this index.
    private var currentReferenceIndex: Int = 0
    private var hasLockedOntoTrack: Boolean = false

    /** Tracks which braking zones have been triggered in the current lap. */
    private val triggeredZoneStartIndices = mutableSetOf<Int>()
    private var lastEvaluatedLapNumber: Short = -1
    private var lastBeepTimestampMs: Long = 0L

    /** Exposes the current braking zones. */
    fun getBrakingZones(): List<ReferenceBrakingZone> = brakingZones

    /** Exposes the loaded reference lap and its metadata. */
    fun getReferenceLapData(): List<GTData> = referenceLapData
    fun getReferenceTrackName(): String = referenceTrackName
    fun getReferenceCarId(): Int = referenceCarId

    /**
     * Loads a reference lap and pre-processes its braking zones.
     *
     * @param lapDataList The recorded lap frames.
     * @param trackName  Optional track name for safety validation during live driving.
     * @param carId      Optional car ID for safety validation during live driving.
     */
    fun loadReferenceLap(
        lapDataList: List<GTData>,
        trackName: String = "",
        carId: Int = lapDataList.firstOrNull()?.carId ?: 0,
    ) {
        // A rejected load also wipes any previously loaded reference.
        if (lapDataList.size < 10 || carId <= 0) {
            clear()
            return
        }

        // Validate: the first frame of the lap must be from the requested car
        val recordedCarId = lapDataList.first().carId
        // carId defaults to the first frame's ID, so this only rejects when a caller passes a
        // different positive ID.
        if (recordedCarId <= 0 || recordedCarId != carId) {
            clear()
            return
        }

        val distances = FloatArray(lapDataList.size)
        var cumulativeDistance = 0f
        distances[0] = 0f
        for (i in 1 until lapDataList.size) {
            val prev = lapDataList[i - 1]
            val curr = lapDataList[i]
            val dx = curr.positionX - prev.positionX
            val dz = curr.positionZ - prev.positionZ
            // A jump of 150 m or more between consecutive frames adds no distance, so a single
            // position jump cannot stretch the lap length or shift every later zone.
            val deltaMeters = sqrt(dx * dx + dz * dz).let { segment ->
                if (segment < 150f) segment else 0f
            }
            cumulativeDistance += deltaMeters
            distances[i] = cumulativeDistance
        }

        val totalDistance = cumulativeDistance
        val detectedZones = extractBrakingZones(lapDataList, distances, totalDistance)

        // All values are computed before any field changes. The loaded flag is set last, after the
        // new lap's fields are in place.
        referenceLapData = lapDataList
        cumulativeDistances = distances
        totalLapDistanceMeters = totalDistance
        brakingZones = detectedZones
        referenceTrackName = trackName.trim()
        referenceCarId = recordedCarId
        currentReferenceIndex = 0
        hasLockedOntoTrack = false
        triggeredZoneStartIndices.clear()
        lastEvaluatedLapNumber = -1
        lastBeepTimestampMs = 0L
        isReferenceLapLoaded = true
    }

    /** Resets all state. */
    fun clear() {
        // The flag is cleared before the data it guards.
        isReferenceLapLoaded = false
        referenceLapData = emptyList()
        cumulativeDistances = FloatArray(0)
        totalLapDistanceMeters = 0f
        brakingZones = emptyList()
        referenceTrackName = ""
        referenceCarId = 0
        currentReferenceIndex = 0
        hasLockedOntoTrack = false
        triggeredZoneStartIndices.clear()
        lastEvaluatedLapNumber = -1
        lastBeepTimestampMs = 0L
    }

    fun isLoaded(): Boolean = isReferenceLapLoaded

    /**
     * Checks whether the currently loaded reference lap [matchesTrackAndCar] the current
     * live car and track context. Returns false when no reference is loaded or the car
     * ID / track name does not match.
     */
    fun matchesTrackAndCar(activeTrackName: String?, activeCarId: Int): Boolean {
        if (!isReferenceLapLoaded || referenceCarId <= 0 || activeCarId <= 0) return false
        if (referenceCarId != activeCarId) return false
        // A blank reference track never matches here, while evaluate skips the track check when
        // the reference name is blank.
        if (referenceTrackName.isBlank()) return false
        if (activeTrackName.isNullOrBlank()) return false
        return referenceTrackName.equals(activeTrackName.trim(), ignoreCase = true)
    }

    /**
     * Evaluates the live car against the reference lap and plays a beep if
     * the driver is about to reach a braking zone.
     *
     * Safety checks:
     * - Reference lap must be loaded
     * - Live car ID must match the reference lap's car ID
     * - Track name must match the reference lap's track name
     * - Car must not be in pit or stationary
     *
     * @param liveData            Current live telemetry frame.
     * @param beepEnabled         Whether brake beep triggering is enabled.
     * @param beepOffsetPercentage 0–100 percentage controlling how early the beep fires (maps 0–1.5 s).
     * @param activeTrackName     The currently active track name for safety validation.
     * @param nowMs               Current timestamp in ms.
     * @return true when a braking zone was triggered this frame.
     */
    fun evaluate(
        liveData: GTData,
        beepEnabled: Boolean,
        beepOffsetPercentage: Float,
        activeTrackName: String? = referenceTrackName,
        nowMs: Long = getCurrentTimeMillis(),
    ): Boolean {
        if (!isReferenceLapLoaded || referenceLapData.isEmpty() || brakingZones.isEmpty()) return false

        // Safety: must be the same car as the reference lap's car
        if (liveData.carId <= 0 || liveData.carId != referenceCarId) return false

        // Safety: must be on the same track as the reference lap's track
        if (referenceTrackName.isNotBlank() && (activeTrackName.isNullOrBlank() || !referenceTrackName.equals(activeTrackName.trim(), ignoreCase = true))) return false

        // Flag bit 2 marks the car as being in the pits
        val inPits = (liveData.flags.toInt() and 2) != 0
        // Pit frames and speeds under 15 km/h neither move the lock nor fire beeps.
        if (inPits || liveData.carSpeed < 15f) return false

        // Reset triggered zones on lap change
        if (liveData.currentLap != lastEvaluatedLapNumber) {
            // Any change of lap number, including a decrease, re-arms every zone.
            lastEvaluatedLapNumber = liveData.currentLap
            triggeredZoneStartIndices.clear()
        }

        val reference = referenceLapData
        val referenceCount = reference.size
        val distances = cumulativeDistances
        val lapDistanceMeters = totalLapDistanceMeters
        // References shorter than 100 m are ignored.
        if (referenceCount == 0 || distances.size != referenceCount || lapDistanceMeters <= 100f) return false

        // ── Locate nearest reference point ──────────────────────────────
        var nearestIndex = currentReferenceIndex.coerceIn(0, referenceCount - 1)
        var minDistanceSq = Float.MAX_VALUE

        if (hasLockedOntoTrack) {
            val localSearchBack = 20
            val localSearchAhead = 150
            for (offset in -localSearchBack..localSearchAhead) {
                // Double modulo keeps negative offsets in range, e.g. index 5, offset -20, 100
                // points gives (-15 % 100 + 100) % 100 = 85, wrapping to the end of the lap.
                val candidateIndex = ((currentReferenceIndex + offset) % referenceCount + referenceCount) % referenceCount
                val candidate = reference[candidateIndex]
                val dx = liveData.positionX - candidate.positionX
                val dz = liveData.positionZ - candidate.positionZ
                val distSq = dx * dx + dz * dz
                if (distSq < minDistanceSq) {
                    minDistanceSq = distSq
                    nearestIndex = candidateIndex
                }
            }
        }

        // 625 is 25 m squared. If the local window finds nothing within 25 m, or there is no lock
        // yet, every reference point is scanned instead.
        if (!hasLockedOntoTrack || minDistanceSq > 625f) {
            minDistanceSq = Float.MAX_VALUE
            for (i in 0 until referenceCount) {
                val candidate = reference[i]
                val dx = liveData.positionX - candidate.positionX
                val dz = liveData.positionZ - candidate.positionZ
                val distSq = dx * dx + dz * dz
                if (distSq < minDistanceSq) {
                    minDistanceSq = distSq
                    nearestIndex = i
                }
            }
        }

        // 900 is 30 m squared. Dropping the lock here forces a full scan on the next frame.
        if (minDistanceSq > MAX_TRACK_PROJECTION_DISTANCE_SQ) {
            hasLockedOntoTrack = false
            return false
        }

        hasLockedOntoTrack = true
        currentReferenceIndex = nearestIndex

        // Lock and index are still updated with beeps off, so enabling beeps later starts from a
        // tracked position.
        if (!beepEnabled) return false

        // Clean up triggered zones that the driver has already passed
        val currentReferenceDistance = distances[nearestIndex]
        // km/h to m/s, floored at 5 m/s.
        val approachSpeedMpsLive = (liveData.carSpeed / 3.6f).coerceAtLeast(5f)
        if (triggeredZoneStartIndices.isNotEmpty()) {
            val iterator = triggeredZoneStartIndices.iterator()
            while (iterator.hasNext()) {
                val zoneStartIndex = iterator.next()
                val zone = brakingZones.firstOrNull { it.startIndex == zoneStartIndex } ?: continue
                // This is how far the car is past the zone start. Near lapDistance means the car
                // is just before the zone again. The trigger is kept in that last 120 m, so the
                // zone cannot re-fire before the lap number changes.
                val distAheadOfZone = forwardDistance(zone.startDistanceMeters, currentReferenceDistance, lapDistanceMeters)
                // Clear when the driver has moved well past the zone (on the straight after)
                if (distAheadOfZone > 120f && distAheadOfZone < lapDistanceMeters - 120f) {
                    iterator.remove()
                }
            }
        }

        // Lead offset: controls how early the beep fires before the braking point
        val clampedOffset = beepOffsetPercentage.coerceIn(0f, 100f)
        // 0–100 maps linearly to 0–1.5 s, e.g. 50 gives 0.75 s.
        val leadSeconds = (clampedOffset / 100f) * 1.5f

        for (zone in brakingZones) {
            if (triggeredZoneStartIndices.contains(zone.startIndex)) continue

            val distToBrake = forwardDistance(currentReferenceDistance, zone.startDistanceMeters, lapDistanceMeters)
            // The faster of the live and reference speeds widens the lead, so a slow live car
            // still gets the reference lead distance.
            val approachSpeed = maxOf(approachSpeedMpsLive, zone.approachSpeedMps)
            val leadDistanceMeters = leadSeconds * approachSpeed
            // Example at 50% and 50 m/s: the lead is 0.75 s × 50 = 37.5 m, so the window runs from
            // 19.5 m to 51.5 m before the zone start. Its far edge is capped at 140 m.
            val windowAheadMeters = (leadDistanceMeters + 14f).coerceAtMost(140f)
            val inBrakeZoneWindow = distToBrake <= windowAheadMeters &&
                distToBrake >= (leadDistanceMeters - 18f).coerceAtLeast(0f)

            // Edge case: at near-zero lead time, fire when crossing the trigger point
            val inputCrossedNow = leadSeconds <= 0.05f &&
                (distToBrake <= 14f || forwardDistance(zone.startDistanceMeters, currentReferenceDistance, lapDistanceMeters) <= 6f)

            if (inBrakeZoneWindow || inputCrossedNow) {
                val canFireBeep = nowMs - lastBeepTimestampMs >= BEEP_COOLDOWN_MS
                if (canFireBeep) {
                    onTriggerBrakeBeep(0.9f)
                    lastBeepTimestampMs = nowMs
                }
                // The zone is consumed and true is returned even when the cooldown suppressed the
                // sound, so a zone reached within 650 ms of the last beep stays silent for this
                // lap.
                triggeredZoneStartIndices.add(zone.startIndex)
                // At most one zone fires per frame, the first in list order.
                return true
            }
        }

        return false
    }

    // ── Private helpers ─────────────────────────────────────────────────

    private fun forwardDistance(fromDist: Float, toDist: Float, totalDist: Float): Float {
        // Wraps across the start/finish line, e.g. total 5000 m, from 4900 to 100 gives 200.
        return if (toDist >= fromDist) {
            toDist - fromDist
        } else {
            (totalDist - fromDist) + toDist
        }
    }

    private fun extractBrakingZones(
        lapData: List<GTData>,
        distances: FloatArray,
        totalDist: Float,
    ): List<ReferenceBrakingZone> {
        val rawZones = mutableListOf<ReferenceBrakingZone>()
        var activeZoneStart = -1
        var activePeakBrake = 0f
        var activeEntrySpeed = 0f
        var activeMinSpeed = Float.MAX_VALUE

        for (i in lapData.indices) {
            val frame = lapData[i]
            val brakeValue = frame.brake

            if (activeZoneStart < 0) {
                // Onset needs at least 15% brake at 35 km/h or more.
                if (brakeValue >= BRAKE_ONSET_THRESHOLD_PCT && frame.carSpeed >= 35f) {
                    // Walk back slightly to catch the exact start of braking application
                    var exactStart = i
                    var back = 0
                    // Walks back at most 4 frames while the earlier frame still shows at least 5%
                    // brake.
                    while (exactStart > 0 && back < 4 && lapData[exactStart - 1].brake >= BRAKE_RELEASE_THRESHOLD_PCT) {
                        exactStart--
                        back++
                    }
                    activeZoneStart = exactStart
                    activePeakBrake = brakeValue
                    activeEntrySpeed = lapData[exactStart].carSpeed
                    activeMinSpeed = frame.carSpeed
                }
                continue
            }

            // Track zone metrics while inside
            if (brakeValue > activePeakBrake) activePeakBrake = brakeValue
            if (frame.carSpeed < activeMinSpeed) activeMinSpeed = frame.carSpeed

            if (brakeValue < BRAKE_RELEASE_THRESHOLD_PCT) {
                // A zone still open when the lap data ends is never recorded.
                val zoneDistanceMeters = distances[i] - distances[activeZoneStart]
                val speedDropKmh = activeEntrySpeed - activeMinSpeed

                // Needs at least 8 m of length plus either an 8 km/h speed drop or a 35% peak.
                val isMeaningful = zoneDistanceMeters >= MIN_BRAKE_ZONE_DURATION_METERS &&
                    (speedDropKmh >= MIN_SPEED_DROP_KMH || activePeakBrake >= 35f)

                if (isMeaningful) {
                    val start = lapData[activeZoneStart]
                    rawZones += ReferenceBrakingZone(
                        activeZoneStart,
                        distances[activeZoneStart],
                        start.positionX,
                        start.positionZ,
                        (activeEntrySpeed / 3.6f).coerceAtLeast(10f),
                        activePeakBrake,
                        speedDropKmh.coerceAtLeast(0f),
                    )
                }

                activeZoneStart = -1
            }
        }

        if (rawZones.size <= 1) return rawZones

        val mergedZones = mutableListOf<ReferenceBrakingZone>()
        for (zone in rawZones) {
            val lastZone = mergedZones.lastOrNull()
            if (lastZone == null) {
                mergedZones += zone
                continue
            }
            // Separation is measured from the last kept zone. A zone starting within 35 m of it is
            // dropped, not combined. The last and first zones are not compared across the lap
            // wrap.
            val separation = forwardDistance(lastZone.startDistanceMeters, zone.startDistanceMeters, totalDist)
            if (separation >= MIN_ZONE_SEPARATION_METERS) {
                mergedZones += zone
            }
        }
        return mergedZones
    }
}
