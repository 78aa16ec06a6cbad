/*
 * Computes a live lap-time delta against a stint's reference lap and shows it on a dashboard card.
 * buildLapTraceFromGtData turns one lap's telemetry samples into distance-ordered points that
 * carry scaled lap time, speed and position, and resolveStintDeltaReference picks which time and
 * trace serve as the reference. When high precision is on and a position is present,
 * StintDeltaCard matches the car's position to a trace segment with
 * calculateHighPrecisionStintDelta; otherwise, or when that match fails, it uses the distance
 * lookup in calculateLiveStintDelta. The card then reduces the instant deltas once a second to the
 * shown value, trend arrow and gauge, and keeps the last matched index so the next search starts
 * near it. findBestTimeTrialLap and isLap100PercentFuel select a stored full-fuel lap with no stop
 * from the lap DAO.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.protocol.readFloatLe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the current lap time minus the reference time at the same lap distance, in ms, so a
 * positive result means behind. The trace must be sorted by ascending distanceMeters for
 * binarySearch to be valid. Null comes back when the reference time is unset (0 or below, or
 * Int.MAX_VALUE), the current time is not positive, or the trace has fewer than two points.
 */
fun calculateLiveStintDelta(
    currentDistanceMeters: Float,
    currentLapTimeMs: Int,
    stintBestTrace: List<LapDistancePoint>,
    stintBestLapTimeMs: Int
): Double? {
    if (stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || currentLapTimeMs <= 0 || stintBestTrace.size < 2) {
        return null
    }

    // A negative distance is looked up as the start of the trace.
    val targetDist = currentDistanceMeters.coerceAtLeast(0f)

    // A hit gives the exact index, and a miss gives -(insertionPoint) - 1, which the else branch
    // decodes. If several points share a distance, any one of them may be returned.
    val idx = stintBestTrace.binarySearch { it.distanceMeters.compareTo(targetDist) }
    val benchmarkTimeAtCurrentDistMs = if (idx >= 0) {
        stintBestTrace[idx].lapTimeMs.toDouble()
    } else {
        val insertionPoint = -idx - 1
        // Before the first point or past the last one, that end point's time is used as it is,
        // with no extrapolation.
        if (insertionPoint == 0) {
            stintBestTrace.first().lapTimeMs.toDouble()
        } else if (insertionPoint >= stintBestTrace.size) {
            stintBestTrace.last().lapTimeMs.toDouble()
        } else {
            val p1 = stintBestTrace[insertionPoint - 1]
            val p2 = stintBestTrace[insertionPoint]
            // The 0.001 floor keeps the division finite when two neighbouring points share a
            // distance. ratio is the fraction of the segment covered at the target distance.
            val distDiff = (p2.distanceMeters - p1.distanceMeters).coerceAtLeast(0.001f)
            val ratio = ((targetDist - p1.distanceMeters) / distDiff).coerceIn(0f, 1f)

            val v1 = p1.speed
            val v2 = p2.speed

            // Under constant acceleration, speed squared changes linearly with distance, so vX is
            // the speed at the target and the fraction of segment time used is
            // ratio*(v1+v2)/(v1+vX). Example: p1 at 100 m and 5000 ms with speed 20, p2 at 110 m
            // and 5500 ms with speed 30, target 105 m. Then ratio is 0.5, vX = sqrt(650) ≈ 25.50,
            // timeRatio = 25/45.50 ≈ 0.5495, and the benchmark is ≈ 5274.7 ms. A current time of
            // 5400 ms gives a delta of about +125 ms.
            if (v1 > 0.05f || v2 > 0.05f) {
                // Kinematically accurate distance-time trace interpolation between speed points
                val vX = kotlin.math.sqrt((v1 * v1 + ratio * (v2 * v2 - v1 * v1)).coerceAtLeast(0f))
                val denominator = v1 + vX
                // When both speeds are near zero, this sum would make the division blow up, so the
                // plain distance ratio is used instead.
                val timeRatio = if (denominator > 0.01f) {
                    (ratio * (v1 + v2) / denominator).coerceIn(0f, 1f)
                } else {
                    ratio
                }
                (p1.lapTimeMs + timeRatio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            } else {
                (p1.lapTimeMs + ratio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            }
        }
    }

    // A positive value means the current lap is slower than the reference at this distance, and a
    // negative value means it is ahead.
    return currentLapTimeMs - benchmarkTimeAtCurrentDistMs
}

/**
 * Matches the car's 3D position to the nearest reference segment instead of relying on lap
 * distance, then interpolates the reference time inside that segment with the same speed weighting
 * as calculateLiveStintDelta. Segment i spans trace points i and i+1, which is why every loop
 * stops at traceSize - 2. It returns null on the same input checks as the distance version, or
 * when the context reports no best index. Otherwise it returns deltaMs and the matched index,
 * written into outResult when one is given.
 */
fun calculateHighPrecisionStintDelta(
    currentX: Float,
    currentY: Float,
    currentZ: Float,
    currentSpeed: Float,
    currentLapTimeMs: Double,
    stintBestTrace: List<LapDistancePoint>,
    stintBestLapTimeMs: Int,
    lastMatchedIndex: Int = -1,
    context: HighPrecisionDeltaContext? = null,
    outResult: HighPrecisionDeltaResult? = null
): HighPrecisionDeltaResult? {
    if (stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || currentLapTimeMs <= 0.0 || stintBestTrace.size < 2) {
        return null
    }

    val traceSize = stintBestTrace.size
    // A caller's context is reset and reused, and a new one is made only when none is passed.
    // Passing both context and outResult lets a caller repeat calls without this function making
    // new context or result objects.
    val ctx = context?.apply { reset() } ?: HighPrecisionDeltaContext()

    // STEP 1: Search near lastMatchedIndex first
    if (lastMatchedIndex >= 0 && lastMatchedIndex < traceSize - 1) {
        // The window runs 15 segments back and 45 forward from the previous match. Example:
        // lastMatchedIndex 100 in a 1000-point trace tests segments 85 to 145. At 980 the end
        // clamps to 998.
        val start = (lastMatchedIndex - 15).coerceAtLeast(0)
        val end = (lastMatchedIndex + 45).coerceAtMost(traceSize - 2)
        for (i in start..end) {
            ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
        }
    }

    // STEP 2: If no match was found or it's too far from the expected ideal line (>25m), do a full scan/lap wrap fallback
    if (ctx.bestIndex == -1 || ctx.bestDistSq > 625.0) { // >25m away
        // The reset throws away the windowed result, so a match that was found but lay more than
        // 25 m away is replaced by the global search below rather than kept as a candidate.
        ctx.reset()
        // Coarse scan over the whole trace, then refine around the closest point
        val step = 10
        var coarseBestIdx = 0
        var coarseMinDistSq = Double.MAX_VALUE
        // Only every tenth point is checked by squared distance, so a 1000-point trace costs 100
        // distance checks here before the finer segment tests.
        for (i in 0 until traceSize step step) {
            val pt = stintBestTrace[i]
            val dx = (currentX - pt.x).toDouble()
            val dy = (currentY - pt.y).toDouble()
            val dz = (currentZ - pt.z).toDouble()
            val dSq = dx * dx + dy * dy + dz * dz
            if (dSq < coarseMinDistSq) {
                coarseMinDistSq = dSq
                coarseBestIdx = i
            }
        }

        // Segments within 25 indexes of the coarse winner are tested, for example 405 to 455 for
        // coarse index 430. This range covers the nine points the coarse step skipped on each
        // side.
        val fineStart = (coarseBestIdx - 25).coerceAtLeast(0)
        val fineEnd = (coarseBestIdx + 25).coerceAtMost(traceSize - 2)
        for (i in fineStart..fineEnd) {
            ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
        }

        // As a last resort, every segment of the trace is tested.
        if (ctx.bestIndex == -1) {
            for (i in 0 until traceSize - 1) {
                ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
            }
        }
    }

    // If bestIndex is still -1 after the full scan, the context accepted no segment, so no delta
    // is produced.
    if (ctx.bestIndex == -1) {
        return null
    }

    val bestIndex = ctx.bestIndex
    val p1 = stintBestTrace[bestIndex]
    val p2 = stintBestTrace[bestIndex + 1]

    val v1 = p1.speed.toDouble()
    val v2 = p2.speed.toDouble()
    // t is the fraction along the matched segment as reported by the context. The speed-weighted
    // conversion below works as in calculateLiveStintDelta, but in Double.
    val t = ctx.bestRatio

    val benchmarkTimeAtCurrentDistMs = if (v1 > 0.05 || v2 > 0.05) {
        val vX = kotlin.math.sqrt((v1 * v1 + t * (v2 * v2 - v1 * v1)).coerceAtLeast(0.0))
        val denominator = v1 + vX
        val timeRatio = if (denominator > 0.01) {
            (t * (v1 + v2) / denominator).coerceIn(0.0, 1.0)
        } else {
            t
        }
        p1.lapTimeMs + timeRatio * (p2.lapTimeMs.toDouble() - p1.lapTimeMs)
    } else {
        p1.lapTimeMs + t * (p2.lapTimeMs.toDouble() - p1.lapTimeMs)
    }

    // currentLapTimeMs arrives as a Double here, so any fractional part it carries passes into the
    // delta.
    val deltaMs = currentLapTimeMs - benchmarkTimeAtCurrentDistMs
    // A given outResult is overwritten in place and returned. StintDeltaCard feeds matchedIndex
    // back as lastMatchedIndex on its next call.
    return if (outResult != null) {
        outResult.deltaMs = deltaMs
        outResult.matchedIndex = bestIndex
        outResult
    } else {
        HighPrecisionDeltaResult(deltaMs, bestIndex)
    }
}

/**
 * Resolve the stint delta reference.
 */
internal fun resolveStintDeltaReference(
    pastLaps: List<CompletedLapEntry>,
    currentStintIndex: Int,
    isTimeTrialMode: Boolean,
    stintBestTime: Int,
    stintBestTrace: List<LapDistancePoint>,
    persistDeltaAcrossPits: Boolean = false,
    sessionBestTime: Int = Int.MAX_VALUE,
    sessionBestTrace: List<LapDistancePoint> = emptyList(),
    currentLap: Int = 0,
    udpBestLap: Int = 0,
    currentTrackId: String? = null,
    currentTrackName: String? = null,
    currentCarId: Int = 0
): StintDeltaReference {
    // Find the best valid lap for the current stint from history.
    val validPastLaps = pastLaps.filter {
        // Eligibility also depends on track, car and mode through isLapEligibleForStintBest, and
        // laps from other stints never count here.
        it.stintIndex == currentStintIndex && isLapEligibleForStintBest(it, currentTrackId, currentTrackName, currentCarId, isTimeTrialMode)
    }
    // Ties keep the first lap in list order, and an empty list yields null, which sends control on
    // to the fallbacks.
    val bestEntry = validPastLaps.minByOrNull { it.lapTimeMillis }

    // If we found a past lap with valid timing data, use it as the primary reference.
    if (bestEntry != null && bestEntry.lapTimeMillis > 0) {
        // Use the past lap's own trace if populated, otherwise fall back to stintBestTrace.
        val trace = when {
            // A trace needs at least two points to interpolate between. A one-point lap trace
            // falls through to the live stintBestTrace, and if neither qualifies the reference
            // keeps its time but carries an empty trace.
            bestEntry.lapTrace.size >= 2 -> bestEntry.lapTrace
            stintBestTrace.size >= 2 -> stintBestTrace
            else -> emptyList()
        }
        // The past lap's own time and number are returned with the chosen trace. If that trace is
        // empty, a caller that checks for two points, as StintDeltaCard's freeSlot does, treats
        // the slot as having no reference.
        return StintDeltaReference(bestEntry.lapTimeMillis, bestEntry.lapNumber, trace)
    }

    // Time Trial mode: use the live-tracked stintBestTime directly.
    if (isTimeTrialMode) {
        // Int.MAX_VALUE marks an unset best. No trace is required here, so a time-only reference
        // can come back. Time trial returns before any session or game fallback is tried.
        return if (stintBestTime > 0 && stintBestTime != Int.MAX_VALUE) {
            // Lap number 0 here means the lap is not identified. The live trace is passed through
            // even if it has fewer than two points.
            StintDeltaReference(stintBestTime, 0, stintBestTrace)
        } else {
            // This is the same no-reference result as the final return, reached without checking
            // the later fallbacks.
            StintDeltaReference(0, 0, emptyList())
        }
    }

    // No usable past lap: fall back to the live-tracked stintBestTime when its trace is usable.
    if (stintBestTime > 0 && stintBestTime != Int.MAX_VALUE && stintBestTrace.size >= 2) {
        // A lap number is recovered only when a past lap has exactly this time; otherwise it is 0.
        val lapNumber = validPastLaps.firstOrNull { it.lapTimeMillis == stintBestTime }?.lapNumber ?: 0
        return StintDeltaReference(stintBestTime, lapNumber, stintBestTrace)
    }

    // Session best fallback: when "persist across pits" is ON, use the best lap across
    // the entire session as the delta reference.
    if (persistDeltaAcrossPits && sessionBestTime > 0 && sessionBestTime != Int.MAX_VALUE && sessionBestTrace.size >= 2) {
        // Stints are ignored and the mode flag is forced to false, so every session lap is judged
        // as outside time trial.
        val validSessionLaps = pastLaps.filter {
            isLapEligibleForStintBest(it, currentTrackId, currentTrackName, currentCarId, false)
        }
        // The lap number comes from the first eligible lap in any stint whose time equals the
        // session best, or 0 if there is none.
        val lapNumber = validSessionLaps.firstOrNull { it.lapTimeMillis == sessionBestTime }?.lapNumber ?: 0
        return StintDeltaReference(sessionBestTime, lapNumber, sessionBestTrace)
    }

    // UDP best-lap fallback: build the reference from the game's best lap and the live trace.
    if (!persistDeltaAcrossPits && validPastLaps.isEmpty() && currentLap > 2 && udpBestLap > 0 && stintBestTrace.size >= 2) {
        // This path is reached only when persistence is off, no eligible lap exists in this stint,
        // the lap counter is past 2 and a live trace of at least two points exists. The game's
        // best time is then paired with the live stint trace. Example: on lap 3 with udpBestLap
        // 90500, the reference is 90500 ms with lap number 0.
        return StintDeltaReference(udpBestLap, 0, stintBestTrace)
    }

    // A zero time with an empty trace tells callers there is no reference.
    return StintDeltaReference(0, 0, emptyList())
}

/**
 * Decides whether a saved lap counts as a full-fuel lap. Time trial laps pass without reading the
 * file. A lap passes when its capacity is not positive, when fuel/capacity is at least 0.995, or
 * when its fuel value is at least 99.5. Example: fuel 59.8 of 60 gives 0.9967 and passes. Missing
 * data, short data or any exception gives false.
 */
fun isLap100PercentFuel(lap: SavedLapEntity): Boolean {
    if (lap.isTimeTrial) return true // Time trial laps always count as full fuel
    return try {
        val bytes = com.garnonex.pitcrewhub.readTelemetryData(lap.filePath)
        // Reading the little-endian floats at offsets 68 and 72 needs bytes up to index 75, hence
        // the 76-byte minimum.
        if (bytes != null && bytes.size >= 76) {
            val fuel = bytes.readFloatLe(68)
            val capacity = bytes.readFloatLe(72)
            capacity <= 0f || fuel / capacity >= 0.995f || fuel >= 99.5f
        } else {
            false
        }
    } catch (_: Exception) {
        false
    }
}

/**
 * Turns one lap's telemetry samples into a reference trace. Distance is the running sum of 3D
 * steps between consecutive positions. A step of 150 or more is not added, but the position still
 * moves on, so the next step is measured from the new place. Each sample's time is the lap time
 * scaled by its share of the packageId span, so samples are spread over the lap by packet count,
 * not by a clock. An empty list gives an empty trace.
 */
fun buildLapTraceFromGtData(lapDataList: List<GTData>, lapTimeMillis: Int): List<LapDistancePoint> {
    if (lapDataList.isEmpty()) return emptyList()

    val trace = ArrayList<LapDistancePoint>(lapDataList.size)
    var accumulatedDist = 0f
    // Starting from the first sample's own position makes the first step zero, so the trace begins
    // at distance 0.
    var lastX = lapDataList.first().positionX
    var lastY = lapDataList.first().positionY
    var lastZ = lapDataList.first().positionZ
    var maxCalculatedLapTimeMillis = 0

    val totalSamples = lapDataList.size
    val firstPackageId = lapDataList.first().packageId
    val lastPackageId = lapDataList.last().packageId
    // A span of 0 or less, from one repeated id or from ids that decrease, switches progress to
    // the sample index below.
    val trackPackagesTotal = lastPackageId - firstPackageId

    for ((index, data) in lapDataList.withIndex()) {
        val deltaX = data.positionX - lastX
        val deltaY = data.positionY - lastY
        val deltaZ = data.positionZ - lastZ
        val distanceStep = kotlin.math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
        if (distanceStep < 150f) {
            accumulatedDist += distanceStep
        }

        lastX = data.positionX
        lastY = data.positionY
        lastZ = data.positionZ

        val progressRatio = when {
            // Example: ids 1000 to 1600 with lapTimeMillis 90000 give id 1300 a ratio of 0.5,
            // which is 45000 ms. An id outside that range, or a span that is not positive, uses
            // index/(n-1) instead.
            trackPackagesTotal > 0 && data.packageId in firstPackageId..lastPackageId -> (data.packageId - firstPackageId).toDouble() / trackPackagesTotal.toDouble()
            totalSamples > 1 -> index.toDouble() / (totalSamples - 1).toDouble()
            else -> 0.0
        }

        // Taking the max with the previous value keeps lapTimeMs non-decreasing along the trace,
        // even when the ratio steps backwards.
        val calcMillis = kotlin.math.max(
            maxCalculatedLapTimeMillis,
            (progressRatio.coerceIn(0.0, 1.0) * lapTimeMillis).toInt()
        )
        maxCalculatedLapTimeMillis = calcMillis

        // A point is kept at the first sample, whenever distance has grown by at least 0.25 since
        // the last kept point, and at the last sample. With more than one sample, the last point
        // therefore gets the full lap time. Distances never decrease, which keeps the trace sorted
        // for the binarySearch in calculateLiveStintDelta.
        if (trace.isEmpty() || accumulatedDist - trace.last().distanceMeters >= 0.25f || index == lapDataList.lastIndex) {
            trace.add(
                LapDistancePoint(
                    distanceMeters = accumulatedDist,
                    lapTimeMs = calcMillis,
                    speed = data.carSpeed,
                    x = data.positionX,
                    y = data.positionY,
                    z = data.positionZ,
                    gameTimeOnTrack = data.timeOnTrack
                )
            )
        }
    }
    return trace
}

/**
 * Finds the fastest stored lap for a car and track that passes the full-fuel, length, minimum-time
 * and no-stop checks, and runs on Dispatchers.Default. It needs a car id or car name and a track
 * name or track id, otherwise it returns null. A DAO read that throws also gives null. Candidates
 * are sorted by ascending time, so the first one that passes the stop check is the fastest.
 */
suspend fun findBestTimeTrialLap(
    lapDao: SavedLapDao,
    carId: Int,
    carName: String?,
    trackName: String?,
    trackId: String?
): SavedLapEntity? = withContext(Dispatchers.Default) {
    if (carId <= 0 && carName.isNullOrBlank()) return@withContext null
    if (trackName.isNullOrBlank() && trackId.isNullOrBlank()) return@withContext null

    val allLaps = try {
        lapDao.getAllLaps()
    } catch (_: Exception) {
        return@withContext null
    }

    // Track metadata is looked up only from trackId. When found, it widens name matching to the
    // long and base names and adds a length match.
    val matchedTrackMeta = if (!trackId.isNullOrBlank()) {
        com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository.allTracks.find { it.id == trackId }
    } else null

    // The conditions are joined with &&, so the file-reading isLap100PercentFuel runs only for
    // laps that already match on time, car and track. Length example: for a 5000 m track, stored
    // lengths within 250 m match the track. The later floor then requires at least 4500 m, or 800
    // m when no positive expected length is known.
    val matchingLaps = allLaps.filter { lap ->
        lap.lapTimeMillis > 0 &&
        (
            (carId > 0 && lap.carId == carId) ||
            (!carName.isNullOrBlank() && lap.carName.equals(carName, ignoreCase = true))
        ) &&
        (
            (!trackName.isNullOrBlank() && lap.trackName.equals(trackName, ignoreCase = true)) ||
            (matchedTrackMeta != null && (
                lap.trackName.equals(matchedTrackMeta.nameLong, ignoreCase = true) ||
                lap.trackName.equals(matchedTrackMeta.nameBase, ignoreCase = true) ||
                (matchedTrackMeta.lengthMeters > 0f && kotlin.math.abs(lap.trackLengthMeters - matchedTrackMeta.lengthMeters) < matchedTrackMeta.lengthMeters * 0.05f)
            ))
        ) &&
        isLap100PercentFuel(lap) &&
        (
            (matchedTrackMeta?.lengthMeters ?: 0f).let { expectedLength ->
                if (expectedLength > 0f) lap.trackLengthMeters >= expectedLength * 0.90f else lap.trackLengthMeters >= 800f
            }
        ) &&
        lap.lapTimeMillis >= 10000 // minimum 10 seconds
    }.sortedBy { it.lapTimeMillis }

    // Skip laps whose telemetry shows the car stopping (speed < 1.0f)
    for (lap in matchingLaps) {
        // Candidates are loaded one at a time until one passes, so the cost grows with the number
        // of faster laps that get rejected.
        var hasPitStop = false
        try {
            val telemetryData = GT7TelemetryService.loadLapData(lap)
            if (telemetryData.isNotEmpty()) {
                // On laps of more than 20 samples, 5 samples are dropped from each end before
                // scanning. After that, any sample with speed under 1.0 marks the lap as stopped.
                val trimmedData = if (telemetryData.size > 20) {
                    telemetryData.subList(5, telemetryData.size - 5)
                } else {
                    telemetryData
                }
                if (trimmedData.any { data -> data.carSpeed < 1.0f }) {
                    hasPitStop = true
                }
            }
        } catch (_: Exception) {
            // Ignore exceptions during load and treat as valid
        }
        if (!hasPitStop) {
            return@withContext lap
        }
    }

    // Null means no candidate passed, or none matched the filters.
    return@withContext null
}

/**
 * Shows the sampled live delta with a trend arrow and a ±5 s gauge, plus the stint best and the
 * last-lap delta. Remembered state tracks lap changes, stoppages, the last matched trace index and
 * a one-second sampling window. All of it is updated during composition, so it advances only as
 * often as the card recomposes.
 */
@Composable
fun StintDeltaCard(
    modifier: Modifier = Modifier,
    currentLapTimeMs: Int,
    currentLapDistanceMeters: Float = 0f,
    stintBestTrace: List<LapDistancePoint> = emptyList(),
    stintBestLapTimeMs: Int,
    stintBestLapNumber: Int = 0,
    lastLapTimeMs: Int = -1,
    lastStintDeltaMs: Double? = null,
    data: com.garnonex.pitcrewhub.telemetry.protocol.GTData? = null,
    isTimeTrialMode: Boolean = false,
    onTimeTrialModeChanged: ((Boolean) -> Unit)? = null,
    highPrecisionDeltaEnabled: Boolean = true
) {
    // The time-trial checkbox appears only when a change callback is supplied. Its checked state
    // comes from isTimeTrialMode, not from local state.
    DashboardCard(
        modifier = modifier,
        title = "Stint Delta",
        headerRight = {
            if (onTimeTrialModeChanged != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = isTimeTrialMode,
                        onCheckedChange = onTimeTrialModeChanged,
                        modifier = Modifier.scale(0.8f),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFF38BDF8),
                            uncheckedColor = Color.Gray
                        )
                    )
                    Text(
                        text = "Time Trial",
                        color = Color.LightGray,
                        fontSize = 10.sp
                    )
                }
            }
        }
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 1.dp, end = 6.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
        val boxHeight = maxHeight
        // Sizes scale with the available height against a 180 dp base, so 90 dp gives 0.5. The
        // result is clamped to 0.4..5.0.
        val scaleFactor = (boxHeight.value / 180f).coerceIn(0.4f, 5.0f)
        // freeSlot repeats the null checks in both delta functions. When it is true, no delta is
        // computed and the card shows placeholders.
        val freeSlot = stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || stintBestTrace.size < 2

        // State tracking for validity and stoppage durations
        var zeroSpeedStartTime by remember { mutableStateOf(-1L) }
        var isDisabledForLap by remember { mutableStateOf(false) }
        // These remembered values persist across recompositions of the card. lastLapTracked starts
        // at -1, so the first composition does not count as a lap change.
        var lastLapTracked by remember { mutableStateOf(-1) }

        // High-performance match index scan optimization cache
        val lastMatchedIndexRef = remember { IntArray(1) { -1 } }
        // The IntArray above, hpContext and hpResult are plain objects, not snapshot state.
        // Writing to them causes no recomposition; they are read again by the next high-precision
        // call.
        val hpContext = remember { HighPrecisionDeltaContext() }
        val hpResult = remember { HighPrecisionDeltaResult() }

        // Sampling groups and anti-lag delta accumulator
        val deltaIntervalSamples = remember { mutableListOf<Double>() }
        // The sample list is also plain, so adding to it does not recompose. sampledDeltaMs, the
        // shown value, changes on the first value after a reset and then on each one-second tick.
        var sampledDeltaMs by remember { mutableStateOf<Double?>(null) }
        var lastSampleTimeMs by remember { mutableStateOf(0L) }
        var trendArrowState by remember { mutableStateOf(0) } // 0 = neutral, 1 = opening, -1 = closing
        var previousSampledDelta by remember { mutableStateOf<Double?>(null) }

        // A missing data object gives lap 0, which blocks every delta calculation below through
        // the currentLap > 0 checks.
        val currentLap = data?.currentLap?.toInt() ?: 0
        val nowMs = com.garnonex.pitcrewhub.getCurrentTimeMillis()

        // Reset disable flag and sampling buffers on new lap or lap reset
        if (lastLapTracked != -1 && currentLap != lastLapTracked || currentLapTimeMs <= 100) {
            isDisabledForLap = false
            zeroSpeedStartTime = -1L
            lastMatchedIndexRef[0] = -1
            deltaIntervalSamples.clear()
            lastSampleTimeMs = nowMs
            sampledDeltaMs = null
            trendArrowState = 0
            previousSampledDelta = null
        }
        lastLapTracked = currentLap

        // Stop delta if car was still for 10 consecutive seconds (pit stop or significant waiting)
        val speedVal = data?.carSpeed ?: 0f
        val isInRace = data?.inRace == true
        val isPaused = data?.isPaused == true

        // The stop timer measures wall-clock time between compositions. Speed under 0.5 at 0 ms
        // starts it, and a composition at 10000 ms or later disables the delta. Pausing resets the
        // timer but, while still in a race, keeps an existing disabled state.
        if (isInRace && !isPaused) {
            if (speedVal < 0.5f) {
                if (zeroSpeedStartTime == -1L) {
                    zeroSpeedStartTime = nowMs
                } else {
                    val duration = nowMs - zeroSpeedStartTime
                    if (duration >= 10000L) { // 10 SECONDS
                        isDisabledForLap = true
                    }
                }
            } else {
                // Car is moving again, reset the tracking start time
                zeroSpeedStartTime = -1L
                // Moving again re-enables the delta at once, so the disable lasts only while the
                // car stays stopped.
                isDisabledForLap = false
            }
        } else {
            // Not in race or paused, reset speed tracking
            zeroSpeedStartTime = -1L
            // Clear the disabled flag when not in a race
            if (data == null || !isInRace) {
                isDisabledForLap = false
            }
        }

        // A missing position reads as the origin, and the origin is treated below as no position,
        // which sends the calculation to the distance-based path.
        val currentPX = data?.positionX ?: 0f
        val currentPY = data?.positionY ?: 0f
        val currentPZ = data?.positionZ ?: 0f
        val currentSpeed = data?.carSpeed ?: 0f

        // The block reruns only when one of these keys changes; carSpeed and the matched-index
        // hint are not keys. currentLap is a key, so a lap change reruns it even if the position
        // repeats.
        val instantDeltaMs = remember(
            currentLapTimeMs, currentLapDistanceMeters, stintBestTrace, stintBestLapTimeMs,
            freeSlot, isDisabledForLap, highPrecisionDeltaEnabled, currentPX, currentPY, currentPZ, currentLap
        ) {
            if (!isDisabledForLap && !freeSlot && currentLap > 0) {
                if (highPrecisionDeltaEnabled && (currentPX != 0f || currentPY != 0f || currentPZ != 0f)) {
                    val res = calculateHighPrecisionStintDelta(
                        currentX = currentPX,
                        currentY = currentPY,
                        currentZ = currentPZ,
                        currentSpeed = currentSpeed,
                        currentLapTimeMs = currentLapTimeMs.toDouble(),
                        stintBestTrace = stintBestTrace,
                        stintBestLapTimeMs = stintBestLapTimeMs,
                        lastMatchedIndex = lastMatchedIndexRef[0],
                        context = hpContext,
                        outResult = hpResult
                    )
                    if (res != null) {
                        // Storing the match means the next call searches 15 segments back and 45
                        // ahead of it instead of the whole trace.
                        lastMatchedIndexRef[0] = res.matchedIndex
                        res.deltaMs
                    } else {
                        // Fall back to distance-based interpolation if the position search fails
                        calculateLiveStintDelta(currentLapDistanceMeters, currentLapTimeMs, stintBestTrace, stintBestLapTimeMs)
                    }
                } else {
                    // Distance-based interpolation
                    calculateLiveStintDelta(currentLapDistanceMeters, currentLapTimeMs, stintBestTrace, stintBestLapTimeMs)
                }
            } else {
                null
            }
        }

        // Collect samples for the interval averager
        if (instantDeltaMs != null && !isDisabledForLap && !freeSlot && currentLap > 0) {
            // The filter affects only the buffered average. An unfiltered instant value can still
            // become the first sampledDeltaMs below.
            if (kotlin.math.abs(instantDeltaMs) < 600000.0) { // Filter out major outliers (> 10 min)
                deltaIntervalSamples.add(instantDeltaMs)
            }
        }

        val intervalMs = 1000L // Update delta label and color every 1 second

        // Calculate/update delta immediately on first received value to prevent dashes in the first second
        if (sampledDeltaMs == null && instantDeltaMs != null && !isDisabledForLap && !freeSlot && currentLap > 0) {
            // This first value is the raw instant delta, not an average, and it restarts the
            // one-second clock.
            sampledDeltaMs = instantDeltaMs
            lastSampleTimeMs = nowMs
        } else if (nowMs - lastSampleTimeMs >= intervalMs) {
            // Once a second, the buffered instant deltas are reduced to one shown value.
            if (!isDisabledForLap && !freeSlot) {
                // oldSampled prefers the value saved at the last tick. Right after the first value
                // it falls back to that first sampledDeltaMs, so the first tick can already
                // produce a trend.
                val oldSampled = previousSampledDelta ?: sampledDeltaMs
                val newSampled = if (highPrecisionDeltaEnabled) {
                    // High-Precision Mode: average only the latest samples of the interval to keep lag low
                    if (deltaIntervalSamples.isNotEmpty()) {
                        // Example: buffered samples 120, 130, 140, 150, 160, 170 average their
                        // last five to 150. With an empty buffer, the current instant value is
                        // used, which may be null.
                        deltaIntervalSamples.takeLast(5).average() // latest 5 for ultra micro-smoothing
                    } else {
                        instantDeltaMs
                    }
                } else {
                    // Standard Mode: Calculate robust outlier-resistant mean using 10% percentile trimming
                    if (deltaIntervalSamples.isNotEmpty()) {
                        val stable = if (deltaIntervalSamples.size >= 5) {
                            val sorted = deltaIntervalSamples.sorted()
                            // Trimming drops 10% from each end only from 10 samples up. For
                            // example, 20 sorted samples lose their 2 lowest and 2 highest, and
                            // the middle 16 are averaged. With 5 to 9 samples trimCount is 0, so
                            // all of them are averaged.
                            val trimCount = (sorted.size * 0.1).toInt()
                            if (trimCount > 0 && sorted.size > trimCount * 2) {
                                sorted.subList(trimCount, sorted.size - trimCount)
                            } else {
                                sorted
                            }
                        } else {
                            deltaIntervalSamples
                        }
                        stable.average()
                    } else {
                        instantDeltaMs
                    }
                }
                sampledDeltaMs = newSampled

                // Update trend arrow (closing or opening gap)
                if (newSampled != null && oldSampled != null) {
                    // A change of more than 15 ms between ticks moves the arrow. For example, 240
                    // then 200 gives -40, which is closing.
                    val diff = newSampled - oldSampled
                    trendArrowState = if (diff < -15.0) { // closing gap (getting significantly faster)
                        -1
                    } else if (diff > 15.0) { // opening gap (getting significantly slower)
                        1
                    } else {
                        0 // stable
                    }
                } else if (newSampled != null && deltaIntervalSamples.size >= 10) {
                    // Backup trend evaluation inside the interval buffer
                    val firstAvg = deltaIntervalSamples.take(5).average()
                    // This path runs only when there is no earlier sampled value to compare
                    // against. It compares the mean of the first five buffered samples with the
                    // mean of the last five and needs at least ten.
                    val lastAvg = deltaIntervalSamples.takeLast(5).average()
                    val diffWithin = lastAvg - firstAvg
                    trendArrowState = if (diffWithin < -15.0) {
                        -1
                    } else if (diffWithin > 15.0) {
                        1
                    } else {
                        0
                    }
                }
                // Saving newSampled, even when null, as the next comparison base and clearing the
                // buffer starts a fresh interval.
                previousSampledDelta = newSampled
                deltaIntervalSamples.clear()
            } else {
                // While the delta is disabled or there is no reference, the shown delta and trend
                // are cleared on each tick.
                sampledDeltaMs = null
                deltaIntervalSamples.clear()
                trendArrowState = 0
                previousSampledDelta = null
            }
            // The clock restarts from now rather than advancing by a fixed second, so one late
            // tick pushes every later tick back.
            lastSampleTimeMs = nowMs
        }

        // The caller's lastStintDeltaMs wins. Otherwise the value is the last lap minus the best,
        // e.g. 92500 - 91800 = +700 ms, shown as +0.700s. A lastLapTimeMs of -1 or 0 gives no
        // value.
        val currentStintDeltaMs = remember(lastStintDeltaMs, lastLapTimeMs, stintBestLapTimeMs, freeSlot) {
            lastStintDeltaMs ?: if (!freeSlot && lastLapTimeMs > 0) {
                (lastLapTimeMs - stintBestLapTimeMs).toDouble()
            } else {
                null
            }
        }

        // The held value is in milliseconds. Exactly 0 is neither faster nor slower and shows in
        // the neutral colour.
        val deltaValSec = sampledDeltaMs
        val isFaster = deltaValSec != null && deltaValSec < 0
        val isSlower = deltaValSec != null && deltaValSec > 0
        
        val deltaColor = when {
            freeSlot -> Color(0xFF94A3B8)
            isFaster -> Color(0xFF22C55E)
            isSlower -> Color(0xFFEF4444)
            else -> Color(0xFF38BDF8)
        }

        val arrowSymbol = if (freeSlot || deltaValSec == null) {
            "—"
        } else {
            // Trend: 1 = opening gap (getting slower) -> ▼ downward arrow
            // -1 = closing gap (getting faster) -> ▲ upward arrow
            when (trendArrowState) {
                1 -> "▼" // Downward arrow down into deficit
                -1 -> "▲" // Upward arrow up into surplus
                else -> "="
            }
        }
        val arrowColor = if (freeSlot || deltaValSec == null) {
            Color(0xFF94A3B8)
        } else {
            when (trendArrowState) {
                1 -> Color(0xFFEF4444)
                -1 -> Color(0xFF22C55E)
                else -> Color(0xFF38BDF8)
            }
        }

        // Example: -1234.5 ms becomes -1.234s, because formatSeconds cuts the value to thousandths
        // instead of rounding it.
        val deltaText = if (freeSlot || deltaValSec == null) {
            "--.--s"
        } else {
            when {
                isFaster -> "-${(kotlin.math.abs(deltaValSec) / 1000.0).formatSeconds()}s"
                isSlower -> "+${(kotlin.math.abs(deltaValSec) / 1000.0).formatSeconds()}s"
                else -> "±0.000s"
            }
        }

        // The lap-number suffix, such as " (L7)" after the formatted time, appears only when the
        // number is above 0.
        val stintBestText = if (freeSlot) "N/A" else formatLapTime(stintBestLapTimeMs) + (if (stintBestLapNumber > 0) " (L$stintBestLapNumber)" else "")
        
        val lastDeltaColorBase = when {
            freeSlot -> Color(0xFFCBD5E1)
            currentStintDeltaMs == null -> Color(0xFFCBD5E1)
            currentStintDeltaMs > 0 -> Color(0xFFEF4444)
            currentStintDeltaMs < 0 -> Color(0xFF22C55E)
            else -> Color(0xFF38BDF8)
        }

        // Exact zero shows as 0.000s here, while the live label uses ±0.000s.
        val lastDeltaText = if (freeSlot) "--" else if (currentStintDeltaMs == null) "--" else when {
            currentStintDeltaMs < 0 -> "-${(kotlin.math.abs(currentStintDeltaMs) / 1000.0).formatSeconds()}s"
            currentStintDeltaMs > 0 -> "+${(kotlin.math.abs(currentStintDeltaMs) / 1000.0).formatSeconds()}s"
            else -> "0.000s"
        }

        // A width of 280 dp gives 1.0 and 140 dp gives 0.5. The factor never exceeds 1, so a wide
        // card does not enlarge text beyond the height scale.
        val widthFactor = (maxWidth.value / 280f).coerceIn(0.35f, 1.0f)

        // When LocalUncMode is true, the best/last row and the scale labels are left out, and the
        // arrow and delta are drawn larger and centred.
        val isUncMode = LocalUncMode.current

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = if (isUncMode) Arrangement.Center else Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 1. COMPACT BEST / LAST ROW (NON-UNC ONLY)
            if (!isUncMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(LocalDashboardColors.current.innerSurface)
                        .padding(horizontal = (6 * scaleFactor).dp, vertical = (3 * scaleFactor).dp),
                    horizontalArrangement = Arrangement.spacedBy((4 * scaleFactor).dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AutoSizeText(
                        text = "BEST: $stintBestText",
                        modifier = Modifier.weight(1f),
                        color = if (freeSlot) Color(0xFF64748B) else Color(0xFFF59E0B),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        targetTextSize = (22 * scaleFactor * widthFactor).sp,
                        textAlign = TextAlign.Center
                    )
                    AutoSizeText(
                        text = "LAST Δ: $lastDeltaText",
                        modifier = Modifier.weight(1f),
                        color = lastDeltaColorBase,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        targetTextSize = (30 * scaleFactor * widthFactor).sp,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height((4 * scaleFactor).dp))
            }

            // This mode floors the width factor at 0.75. For example, scaleFactor 1.0 with
            // widthFactor 0.5 gives 0.75, so the 72 sp delta renders at 54 sp.
            val uncScale = scaleFactor * widthFactor.coerceAtLeast(0.75f)

            // 2. CENTERED BIG DELTA MS AND ARROW ROW
            Row(
                modifier = Modifier.padding(vertical = (if (isUncMode) 4 * scaleFactor else 2 * scaleFactor).dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = arrowSymbol,
                    color = arrowColor,
                    fontSize = (if (isUncMode) 64 * uncScale else 24 * scaleFactor).sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.width((if (isUncMode) 10 * scaleFactor else 6 * scaleFactor).dp))
                // Monospace gives every digit the same width, so the label's width holds steady as
                // the digits change.
                Text(
                    text = deltaText,
                    color = deltaColor,
                    fontSize = (if (isUncMode) 72 * uncScale else 28 * scaleFactor).sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(modifier = Modifier.height((if (isUncMode) 8 * scaleFactor else 4 * scaleFactor).dp))

            // 3. CENTERED HORIZONTAL VISUALIZER GAUGE
            val clampedDeltaSecForIndicator = remember(sampledDeltaMs) { sampledDeltaMs?.let { (it / 1000.0).toFloat().coerceIn(-5.0f, 5.0f) } ?: 0f }
            val dashboardColors = LocalDashboardColors.current
            
            // The gauge uses the sampled delta in seconds, clamped to ±5 and recomputed only when
            // sampledDeltaMs changes. A null or zero value draws no bar, only the centre line.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (isUncMode) 0.98f else 1.0f)
                    .height((if (isUncMode) 22 * scaleFactor else 14 * scaleFactor).dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(dashboardColors.innerSurface)
                    .border(0.5.dp, dashboardColors.innerBorder, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    val centreX = w / 2f

                    // Draw center vertical line (0.0 delta)
                    drawLine(
                        color = Color(0x88FFFFFF),
                        start = Offset(centreX, 0f),
                        end = Offset(centreX, h),
                        strokeWidth = 1.5.dp.toPx()
                    )

                    // Draw fill bar indicating gaining (left/green) or losing (right/red)
                    if (clampedDeltaSecForIndicator != 0f) {
                        // Example: +2.5 s gives ratio 0.5, so the red bar fills half of the right
                        // half. +7.2 s clamps to 5 and fills that half completely.
                        val ratio = clampedDeltaSecForIndicator / 5f // -1f to +1f
                        val widthPx = kotlin.math.abs(ratio) * (w / 2f)
                        
                        // Both bars start at the centre line and are inset 2 dp at the top and
                        // bottom.
                        if (clampedDeltaSecForIndicator < 0f) {
                            // Gained time (GREEN towards left)
                            drawRect(
                                color = Color(0xFF22C55E),
                                topLeft = Offset(centreX - widthPx, 2.dp.toPx()),
                                size = Size(widthPx, h - 4.dp.toPx())
                            )
                        } else {
                            // Lost time (RED towards right)
                            drawRect(
                                color = Color(0xFFEF4444),
                                topLeft = Offset(centreX, 2.dp.toPx()),
                                size = Size(widthPx, h - 4.dp.toPx())
                            )
                        }
                    }
                }
            }

            // Scale indicators (-5.0 to +5.0) (NON-UNC ONLY)
            if (!isUncMode) {
                Spacer(modifier = Modifier.height((3 * scaleFactor).dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // These labels match the gauge's ±5 s clamp. Ahead is on the left because
                    // negative deltas draw to the left.
                    Text("-5.0s (Ahead)", color = Color(0xFF22C55E), fontSize = (8 * scaleFactor).sp, fontWeight = FontWeight.Bold)
                    Text("0.0", color = Color(0xFF94A3B8), fontSize = (8 * scaleFactor).sp, fontWeight = FontWeight.SemiBold)
                    Text("+5.0s (Behind)", color = Color(0xFFEF4444), fontSize = (8 * scaleFactor).sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
}

/**
 * Formats a seconds value as whole seconds and three truncated decimals, so 0.05 gives "0.050".
 * The step-up check adds one thousandth when the next thousandth is still at or below the input,
 * meaning the floating product landed just under it. Callers here pass absolute values.
 */
private fun Double.formatSeconds(): String {
    val sec = this
    val whole = sec.toInt()
    var decimals = ((sec - whole) * 1000).toInt()
    if ((whole * 1000L + decimals + 1) / 1000.0 <= sec) decimals++
    return "$whole.${decimals.toString().padStart(3, '0')}"
}

/**
 * Shows one line of text that starts at targetTextSize and shrinks by 0.5 sp after each layout
 * that overflows, stopping at minTextSize. Because fontSize is state, each shrink triggers another
 * layout; for example, 22 sp that overflows twice ends at 21 sp.
 */
@Composable
private fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    maxLines: Int = 1,
    targetTextSize: TextUnit = 16.sp,
    minTextSize: TextUnit = 6.sp,
    textAlign: TextAlign? = null
) {
    // The size is keyed on text and targetTextSize, so a change to either restarts at the target.
    // Otherwise the shrunk size is kept across recompositions.
    var fontSize by remember(text, targetTextSize) { mutableStateOf(targetTextSize.value) }
    // softWrap is off, so text that is too wide overflows instead of wrapping, and
    // hasVisualOverflow reports it.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize.sp,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        softWrap = false,
        maxLines = maxLines,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.hasVisualOverflow && fontSize > minTextSize.value) {
                // Shrink the text in small steps until it fits, down to minTextSize
                fontSize = (fontSize - 0.5f).coerceAtLeast(minTextSize.value)
            }
        }
    )
}
