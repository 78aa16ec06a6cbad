/*
 * Turns a stream of telemetry frames into per-corner coaching. onFrame opens a corner on braking
 * or lifting with yaw, accumulates apex speed, coasting and TCS/ABS peaks while inside it, and
 * calls finalizeCorner after enough clean-exit frames. finalizeCorner compares entry and exit time
 * deltas against a reference trace, picks a reason and quality, publishes latestCorner and stores
 * the split per label, which getTopOpportunities ranks. All state is per instance, so one tracker
 * should receive one car's frames in order.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lightweight live coach: tracks cornering on-wheel and logs last-corner opportunity loss.
 *
 * Heuristic behavior:
 * - Corner entry: speed above a minimum plus braking, or lifting off the throttle with notable yaw.
 * - Mid-corner loss indicators: coasting (low throttle/brake), TCS/ABS intervention spikes.
 * - Corner exit: high throttle, low brake, low yaw rate.
 */
class LastCornerCoachTracker {
    // ── Current corner state ─────────────────────────────────
    private var inCorner = false
    private var entryX = 0f
    private var entryZ = 0f
    private var entryDistM = 0f
    private var entryDeltaMs: Double? = null
    /**
     * Placeholder only; entry always overwrites it with the entry speed before any comparison.
     */
    private var minApexKmh = 999f
    private var apexX = 0f
    private var apexZ = 0f
    private var coastFrames = 0
    private var tcsCutMax = 0f
    private var absCutMax = 0f
    private var exitThrottleFrames = 0
    /**
     * Counts corners that passed finalization in the current lap, used for fallback labels like
     * C3.
     */
    private var cornerSeqInLap = 0
    private var trackedLap = -1
    private var lastPackageId = -1

    /**
     * Holds the latest split in milliseconds per corner label; a repeated label overwrites its
     * value but keeps its original insertion position.
     */
    private val cornerLossMap: LinkedHashMap<String, Int> = linkedMapOf()

    var latestCorner: CornerOpportunitySplit? = null
        private set

    /**
     * Keeps splits of at least 25 ms, largest first, at most three; e.g. T3=80, C2=30, T1=20 gives
     * T3 then C2.
     */
    fun getTopOpportunities(): List<Pair<String, Int>> =
        cornerLossMap.entries.filter { it.value >= 25 }.sortedByDescending { it.value }.take(3)
            .map { it.key to it.value }

    fun onFrame(
        data: GTData,
        lapDistanceMeters: Float = 0f,
        currentLapTimeMs: Int = 0,
        isTimeTrialMode: Boolean = false,
        referenceTrace: List<LapDistancePoint> = emptyList(),
        referenceLapPackets: List<GTData> = emptyList(),
        referenceCorners: List<CornerApex> = emptyList()
    ) {
        // Duplicate packets are skipped so frame counters are not inflated; -1 means no packet
        // seen yet.
        if (data.packageId == lastPackageId && lastPackageId != -1) return
        lastPackageId = data.packageId

        val lapNum = data.currentLap.toInt()
        // A lap change drops any open corner without finalizing it and restarts the fallback
        // numbering.
        if (lapNum != trackedLap) {
            trackedLap = lapNum
            cornerSeqInLap = 0
            inCorner = false
        }

        // NaN fails the comparison and infinity exceeds MAX_VALUE, so both become 0 km/h.
        val speedKmh = if (abs(data.carSpeed) <= Float.MAX_VALUE) max(0f, data.carSpeed) else 0f
        val brakePct = data.brake.coerceIn(0f, 100f)
        val throttlePct = data.throttle.coerceIn(0f, 100f)
        val yawAbs = abs(data.angularVelocityY)

        if (!inCorner) {
            // E.g. 40 km/h with brake 5, throttle 10 and yaw 0.2 enters via the lift-with-yaw
            // branch.
            val disturbanceEntry = speedKmh >= 32f && (brakePct >= 12f || (throttlePct < 25f && yawAbs >= 0.16f))
            if (disturbanceEntry) {
                inCorner = true
                entryX = data.positionX; entryZ = data.positionZ
                entryDistM = lapDistanceMeters
                entryDeltaMs = lookupDistanceDeltaMs(lapDistanceMeters, currentLapTimeMs, referenceTrace)
                minApexKmh = speedKmh; apexX = data.positionX; apexZ = data.positionZ
                coastFrames = 0; tcsCutMax = 0f; absCutMax = 0f
                exitThrottleFrames = 0
            }
            // The entry frame itself is not counted toward mid-corner or exit statistics.
            return
        }

        // ── Mid-corner heuristics ─────────────────────────────
        if (speedKmh < minApexKmh) { minApexKmh = speedKmh; apexX = data.positionX; apexZ = data.positionZ }
        // Coasting only counts above 15 km/h, so crawling or stopped frames are ignored.
        if (brakePct < 3f && throttlePct < 6f && speedKmh > 15f) coastFrames++
        if (data.tcsCutPercent > tcsCutMax) tcsCutMax = data.tcsCutPercent
        if (data.absCutPercent > absCutMax) absCutMax = data.absCutPercent

        val cleanerExit = brakePct < 2f && throttlePct >= 55f && yawAbs < 0.22f
        // Frames that are neither clean exits nor heavy braking leave the count unchanged, so the
        // 8 exit frames need not be consecutive.
        if (cleanerExit) exitThrottleFrames++ else if (brakePct >= 10f) exitThrottleFrames = 0

        if (exitThrottleFrames >= 8) {
            finalizeCorner(
                lapNum, isTimeTrialMode, lapDistanceMeters, currentLapTimeMs,
                referenceTrace, referenceLapPackets, referenceCorners
            )
            inCorner = false
        }
    }

    private fun finalizeCorner(
        lapNum: Int,
        isTimeTrialMode: Boolean,
        exitDistM: Float,
        currentLapTimeMs: Int,
        referenceTrace: List<LapDistancePoint>,
        referenceLapPackets: List<GTData>,
        referenceCorners: List<CornerApex>
    ) {
        // Ignore ultra-short bursts that are not a real corner event.
        if (exitDistM > 0f && exitDistM < entryDistM + 18f) return

        cornerSeqInLap += 1
        val matchedTurn = matchNearestTurnNumber(apexX, apexZ, referenceCorners)
        // A matched reference turn gives T-labels, otherwise the per-lap sequence number is used.
        val label = if (matchedTurn != null) "T$matchedTurn" else "C$cornerSeqInLap"

        val exitDelta = lookupDistanceDeltaMs(exitDistM, currentLapTimeMs, referenceTrace)
        // Exit minus entry delta isolates time gained or lost inside this corner; e.g. entry 120,
        // exit 80 gives -40.
        val splitDeltaMs = if (entryDeltaMs != null && exitDelta != null) {
            (exitDelta - entryDeltaMs!!).roundToInt().coerceIn(-9999, 9999)
        } else null

        // Turn numbers are 1-based into referenceCorners; without a match the slowest reference
        // speed between entry and exit is used.
        val refApexSpeed = matchedTurn?.let { n ->
            referenceCorners.getOrNull(n - 1)?.speedKmh
        } ?: lookupMinReferenceSpeed(entryDistM, exitDistM, referenceTrace)

        // Positive means a higher minimum speed than the reference; reference speeds of 5 km/h or
        // less are ignored.
        val apexDelta = if (refApexSpeed != null && refApexSpeed > 5f) minApexKmh - refApexSpeed else null
        val brakeOffset = estimateBrakePointOffsetMeters(entryX, entryZ, referenceLapPackets)
        // Converts coasting frames to seconds assuming 60 frames per second.
        val coachSeconds = coastFrames / 60f

        // Splits of -30 ms or less rate EXCELLENT, 45 ms or more NEEDS_WORK, anything else GOOD;
        // within each, the first matching cause wins.
        val (reason, quality) = if (splitDeltaMs != null && splitDeltaMs <= -30) {
            val r = when {
                brakeOffset != null && brakeOffset >= 3.5f ->
                    "Braked +${brakeOffset.roundToInt()}m deeper"
                apexDelta != null && apexDelta >= 2f ->
                    "Apex +${apexDelta.roundToInt()} km/h faster"
                else -> "Strong corner exit drive"
            }
            r to CoachQuality.EXCELLENT
        } else if (splitDeltaMs != null && splitDeltaMs >= 45) {
            val r = when {
                // Rounds to two decimals: 27 frames gives 0.45 s, shown as 0.45.
                coastFrames >= 18 -> "Coasted ${(coachSeconds * 100).roundToInt() / 100.0}s mid-corner"
                tcsCutMax >= 12f -> "TCS cut ${tcsCutMax.roundToInt()}% on exit"
                absCutMax >= 15f -> "ABS over-brake -${absCutMax.roundToInt()}%"
                apexDelta != null && apexDelta <= -3f -> "Over-slowed apex (${apexDelta.roundToInt()} km/h)"
                brakeOffset != null && brakeOffset <= -5f -> "Braked ${abs(brakeOffset).roundToInt()}m early"
                else -> "Late throttle commitment"
            }
            r to CoachQuality.NEEDS_WORK
        } else {
            val r = when {
                coastFrames >= 20 -> "Trim ${(coachSeconds * 100).roundToInt() / 100.0}s mid-turn coast"
                tcsCutMax >= 14f -> "Smooth exit (TCS -${tcsCutMax.roundToInt()}%)"
                else -> "On pace through $label"
            }
            r to CoachQuality.GOOD
        }

        // Outside time trial, lap 1 corners are never stored, so out-laps do not count as
        // opportunities.
        if ((isTimeTrialMode || lapNum >= 2) && splitDeltaMs != null) {
            cornerLossMap[label] = splitDeltaMs
        }

        // Published even when splitDeltaMs is null, in which case the GOOD branch supplied the
        // reason.
        latestCorner = CornerOpportunitySplit(
            label,
            splitDeltaMs,
            minApexKmh,
            apexDelta,
            brakeOffset,
            reason,
            quality
        )
    }
}
