/*
 * Turns a stream of telemetry frames into brake-zone summaries. onFrame skips repeated packages,
 * clamps the inputs and opens a zone on a firm press at speed. While the zone is open it fills
 * fixed 600-slot pedal, filtered-pedal and steering buffers and updates frame counters. A throttle
 * commit, a long enough release or a full buffer closes the zone through finalizeZone, which
 * rejects minor zones, resamples the buffers, computes KPIs and the reference delta, and publishes
 * latestSummary. A per-bucket map keeps the best curve for each 120 m stretch until reset clears
 * it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.roundToInt

/**
 * Detects brake zones from per-frame telemetry (zone starts when the pedal
 * reaches 12% at 32 km/h or more) and summarizes each finished zone as
 * 32-point pedal, effective-pedal and steering curves plus smoothness,
 * trail-braking, coasting and ABS KPIs.
 */
class BrakeZoneAnalyzer {
    /**
     * The three buffers share sampleCount as their write index; 600 slots hold 10 seconds at the
     * 60 Hz rate the frame timings assume.
     */
    private val rawSamples = FloatArray(600)
    private val effSamples = FloatArray(600)
    private val steerSamples = FloatArray(600)
    private var sampleCount = 0

    /**
     * Maps a 120 m lap-distance bucket to a pair of score and 32-point raw curve; a lower score
     * wins, and entries persist across laps until reset.
     */
    private val stintZoneBestCurves = HashMap<Int, Pair<Int, FloatArray>>()

    private var inCornerZone = false
    private var releaseFrames = 0
    private var trailOverlapFrames = 0
    private var coastFrames = 0
    private var postBrakeIdleFrames = 0
    private var absCutAccum = 0f
    private var absActiveFrames = 0
    private var entrySpeedKmh = 0f
    /**
     * Starting value only; it is replaced by the entry speed whenever a zone opens.
     */
    private var minSpeedKmh = 999f
    private var peakBrakePct = 0f
    private var peakDecelG = 0f
    private var entryX = 0f
    private var entryZ = 0f
    private var entryDistanceM = 0f
    /**
     * Stays null when the reference trace yields no delta at entry, which leaves deltaVsBest null
     * for that zone.
     */
    private var entryDeltaMs: Double? = null
    private var prevSpeedKmh = 0f
    /**
     * -1 means no frame seen yet, and onFrame skips its duplicate check while it holds that value.
     */
    private var lastPackageId = -1

    /**
     * Set at 5% pedal or more on every new frame, whether or not a zone is open.
     */
    var isActivelyBraking: Boolean = false
        private set

    var latestSummary: BrakeZoneSummary? = null
        private set

    /**
     * Counters and sample buffers are left as they are, because opening the next zone
     * reinitializes them.
     */
    fun reset() {
        sampleCount = 0
        inCornerZone = false
        isActivelyBraking = false
        latestSummary = null
        stintZoneBestCurves.clear()
        lastPackageId = -1
    }

    fun onFrame(
        data: GTData,
        lapDistanceMeters: Float = 0f,
        currentLapTimeMs: Int = 0,
        isTimeTrialMode: Boolean = false,
        referenceTrace: List<LapDistancePoint> = emptyList(), // reference lap trace for the split delta
        referenceLapPackets: List<GTData> = emptyList(),   // reference lap packets for the brake curve overlay
        referenceCorners: List<CornerApex> = emptyList()   // reference corner list (for T# brake zone labeling)
    ) {
        // A package id seen twice in a row is ignored, so the frame-count timings do not gain an
        // extra frame.
        if (data.packageId == lastPackageId && lastPackageId != -1) return
        lastPackageId = data.packageId

        val brake = data.brake.coerceIn(0f, 100f)
        // Without extended inputs, the filtered curve is a copy of the raw pedal.
        val effBrake = if (data.hasExtendedInputs) {
            data.brakeFiltered.coerceIn(0f, 100f)
        } else {
            brake
        }
        val throttle = data.throttle.coerceIn(0f, 100f)
        // NaN or infinite speed is treated as 0 so entry, minimum and fallback values stay finite.
        val speed = if (data.carSpeed.isFinite()) maxOf(0f, data.carSpeed) else 0f
        val steerAbs = kotlin.math.abs(data.steeringAngleDegrees)
        val longG = calculateLongitudinalG(speed, throttle, brake, data.surge)
        // Only deceleration is kept, so acceleration clamps to 0; in the fallback, dropping from
        // 100 to 99 km/h in one frame gives 1 / 3.6 * 60 / 9.80665 ≈ 1.70 g.
        val decelG = if (longG.isFinite()) {
            maxOf(0f, longG)
        } else {
            // Fallback from the per-frame speed drop at 60 Hz: km/h → m/s → m/s² → g
            maxOf(0f, (prevSpeedKmh - speed) / 3.6f * 60f / 9.80665f)
        }
        // Updated on every accepted frame, including outside zones, so the fallback always
        // compares against the previous frame.
        prevSpeedKmh = speed

        isActivelyBraking = brake >= 5f

        // The opening frame records its own sample and then returns, so closing checks start from
        // the next frame.
        if (!inCornerZone) {
            if (brake >= 12f && speed >= 32f) {
                inCornerZone = true
                sampleCount = 0
                releaseFrames = 0
                trailOverlapFrames = 0
                coastFrames = 0
                postBrakeIdleFrames = 0
                absCutAccum = 0f
                absActiveFrames = 0
                entrySpeedKmh = speed
                minSpeedKmh = speed
                peakBrakePct = brake
                peakDecelG = decelG
                entryX = data.positionX
                entryZ = data.positionZ
                entryDistanceM = lapDistanceMeters
                entryDeltaMs = lookupDistanceDeltaMs(lapDistanceMeters, currentLapTimeMs, referenceTrace)
                recordBrakeSample(brake, effBrake, steerAbs, data.absCutPercent)
            }
            return
        }

        minSpeedKmh = minOf(minSpeedKmh, speed)
        peakBrakePct = maxOf(peakBrakePct, brake)
        peakDecelG = maxOf(peakDecelG, decelG)

        // Below 2.5% counts as released; pressing again resets the idle count, so a brief lift
        // does not end the zone.
        if (brake >= 2.5f) {
            postBrakeIdleFrames = 0
            recordBrakeSample(brake, effBrake, steerAbs, data.absCutPercent)
        } else {
            postBrakeIdleFrames++
            if (throttle < 6f && speed > 15f) {
                coastFrames++
            }
        }

        // At 60 Hz, 3 idle frames are 50 ms before a throttle commit can close the zone, and 54
        // idle frames are a 900 ms timeout.
        val throttleCommitted = brake < 2.5f &&
            throttle >= 20f &&
            postBrakeIdleFrames >= 3
        val timedOutAfterRelease = brake < 2.5f &&
            postBrakeIdleFrames >= 54
        val bufferFull = sampleCount >= rawSamples.size

        if (throttleCommitted || timedOutAfterRelease || bufferFull) {
            finalizeZone(
                data.currentLap.toInt(),
                isTimeTrialMode,
                data.positionX,
                data.positionZ,
                lapDistanceMeters,
                currentLapTimeMs,
                referenceTrace,
                referenceLapPackets,
                referenceCorners
            )
            // Cleared even when finalizeZone rejected the zone, so a rejected zone leaves the
            // previous latestSummary in place.
            inCornerZone = false
        }
    }

    private fun recordBrakeSample(brake: Float, effBrake: Float, steerAbs: Float, absCut: Float) {
        if (sampleCount < rawSamples.size) {
            rawSamples[sampleCount] = brake
            effSamples[sampleCount] = effBrake
            // Steering is scaled so that 120° is 100; for example, 60° stores 50.
            steerSamples[sampleCount] = ((steerAbs / 120f) * 100f).coerceIn(0f, 100f)
            sampleCount++
        }
        // releaseFrames counts partial-pedal frames between 4% and 85%; those with at least 9° of
        // steering also count as trail-braking overlap.
        if (brake in 4f..85f) {
            releaseFrames++
            if (steerAbs >= 9f) {
                trailOverlapFrames++
            }
        }
        // The ABS average covers only frames with at least 1.5% cut.
        if (absCut >= 1.5f) {
            absCutAccum += absCut
            absActiveFrames++
        }
    }

    private fun finalizeZone(
        currentLap: Int,
        isTimeTrialMode: Boolean,
        exitX: Float,
        exitZ: Float,
        exitDistanceM: Float,
        currentLapTimeMs: Int,
        referenceTrace: List<LapDistancePoint>,
        referenceLapPackets: List<GTData>,
        referenceCorners: List<CornerApex>
    ) {
        // Rejects zones under 12 samples (0.2 s), peaking under 22% pedal or shedding under 8
        // km/h, without touching latestSummary.
        if (sampleCount < 12) return
        if (peakBrakePct < 22f) return
        if ((entrySpeedKmh - minSpeedKmh) < 8f) return

        val resampledRaw = resampleCurve(rawSamples, sampleCount, 32)
        val resampledEff = resampleCurve(effSamples, sampleCount, 32)
        val resampledSteer = resampleCurve(steerSamples, sampleCount, 32)
        val smoothnessScore = calculateBrakeBleedSmoothness(resampledRaw)
        // For example, 30 overlap frames out of 60 release frames give 50.
        val trailPct = if (releaseFrames > 0) {
            ((trailOverlapFrames.toFloat() / releaseFrames.toFloat()) * 100f).roundToInt()
                .coerceIn(0, 100)
        } else {
            0
        }
        // Integer conversion at 60 Hz; 45 frames give 750 ms.
        val coastMs = (coastFrames * 1000) / 60
        val avgAbsCut = if (absActiveFrames > 0) {
            ((absCutAccum / absActiveFrames).roundToInt()).coerceIn(0, 100)
        } else {
            0
        }

        // Time gained or lost against the reference trace between zone entry and exit
        val exitDeltaMs = lookupDistanceDeltaMs(exitDistanceM, currentLapTimeMs, referenceTrace)
        val entryDelta = entryDeltaMs
        // Needs both deltas and a zone longer than 15 m; the result is clamped to ±9999 ms.
        val deltaVsBest = if (entryDelta != null && exitDeltaMs != null && exitDistanceM > entryDistanceM + 15f) {
            (exitDeltaMs - entryDelta).roundToInt().coerceIn(-9999, 9999)
        } else null

        // Overlay the reference lap's curve near the entry point, else this stint's best curve for the 120 m bucket
        val zoneBucket = if (entryDistanceM >= 20f) (entryDistanceM / 120f).toInt() else -1
        val refFromPackets = extractReferenceCornerBrakeCurve(entryX, entryZ, referenceLapPackets)
        val existingBucketBest = if (zoneBucket >= 0) stintZoneBestCurves[zoneBucket] else null
        // The overlay is chosen before the bucket is updated, so a zone never overlays its own
        // curve.
        val refCurveToOverlay: FloatArray? = refFromPackets ?: existingBucketBest?.second
        // Stores curves only in time trial or from lap 2 onward; with no delta, smoothness 80
        // scores -800.
        if (isTimeTrialMode || currentLap >= 2) {
            val scoreKey = deltaVsBest ?: -(smoothnessScore * 10)
            if (zoneBucket >= 0) {
                // Only a strictly lower score replaces an entry, so ties keep the older curve.
                if (existingBucketBest == null || scoreKey < existingBucketBest.first) {
                    stintZoneBestCurves[zoneBucket] = scoreKey to resampledRaw
                }
            }
        }

        // Label the zone with the reference corner nearest to the zone's midpoint
        val cornerNum = matchNearestTurnNumber(
            (entryX + exitX) * 0.5f,
            (entryZ + exitZ) * 0.5f,
            referenceCorners
        )
        // Used when no reference corner is matched.
        val zoneTitle = if (cornerNum != null) "T$cornerNum BRAKE ZONE" else "LAST BRAKE ZONE"
        val (callout, quality) = buildBrakeZoneDiagnosis(smoothnessScore, trailPct, coastMs, avgAbsCut)
        latestSummary = BrakeZoneSummary(
            resampledRaw,
            resampledEff,
            resampledSteer,
            refCurveToOverlay,
            entrySpeedKmh,
            minSpeedKmh,
            peakDecelG,
            smoothnessScore,
            trailPct,
            coastMs,
            avgAbsCut,
            deltaVsBest,
            zoneTitle,
            callout,
            quality
        )
    }

    /** Live raw-pedal preview of the current zone, or null outside a zone or with fewer than 4 samples. */
    fun liveRawPreview(): FloatArray? {
        // Fewer than 4 samples are not resampled.
        if (!inCornerZone || sampleCount < 4) return null
        return resampleCurve(rawSamples, sampleCount, 32)
    }
}
