/*
 * Measures how far the current lap is ahead of or behind a stored best lap, and builds that best
 * lap's trace from raw packets. buildLapTraceFromGtData produces LapDistancePoint lists in which
 * cumulative distance and lap time never decrease. calculateLiveStintDelta looks up a point in
 * that list by distance. calculateHighPrecisionStintDelta instead matches the car's 3D position to
 * a trace segment, and callers can pass its returned matchedIndex back in so the next call
 * searches locally first. isLap100PercentFuel reads a saved lap's raw bytes to decide whether it
 * started full and burned no fuel.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GT7LapBinaryReader
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.protocol.readFloatLe
import kotlin.math.sqrt

/**
 * Calculates the live stint delta by comparing the current distance and lap time against the stored best lap trace.
 * The benchmark time is found by binary search on distance and interpolated between trace points using the point speeds.
 */
fun calculateLiveStintDelta(
    currentDistanceMeters: Float,
    currentLapTimeMs: Int,
    stintBestTrace: List<LapDistancePoint>,
    stintBestLapTimeMs: Int
): Double? {
    // A best time of zero, a negative value or Int.MAX_VALUE yields null rather than a meaningless
    // delta.
    if (stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || currentLapTimeMs <= 0) {
        return null
    }
    // Interpolation needs at least one segment, so at least two points.
    if (stintBestTrace.size < 2) {
        return null
    }

    val targetDist = currentDistanceMeters.coerceAtLeast(0f)

    // binarySearch needs the trace sorted by distanceMeters ascending, which
    // buildLapTraceFromGtData guarantees.
    val idx = stintBestTrace.binarySearch { it.distanceMeters.compareTo(targetDist) }

    val benchmarkTimeMs = if (idx >= 0) {
        stintBestTrace[idx].lapTimeMs.toDouble()
    } else {
        // A miss returns -(insertion point) - 1, so an idx of -4 gives insertion point 3, meaning
        // the target lies between points 2 and 3.
        val insertionPoint = -idx - 1
        // Distances before the first point or past the last are clamped to that endpoint's time.
        if (insertionPoint == 0) {
            stintBestTrace.first().lapTimeMs.toDouble()
        } else if (insertionPoint >= stintBestTrace.size) {
            stintBestTrace.last().lapTimeMs.toDouble()
        } else {
            val p1 = stintBestTrace[insertionPoint - 1]
            val p2 = stintBestTrace[insertionPoint]

            // Two points at the same distance would otherwise divide by zero.
            val distDiff = (p2.distanceMeters - p1.distanceMeters).coerceAtLeast(0.001f)
            val ratio = ((targetDist - p1.distanceMeters) / distDiff).coerceIn(0f, 1f)

            val v1 = p1.speed
            val v2 = p2.speed
            // When both speeds are near zero, the speed model breaks down, so the time is
            // interpolated linearly.
            if (v1 > 0.05f || v2 > 0.05f) {
                val v1sq = v1 * v1
                val v2sq = v2 * v2

                // The speed at the target is taken from a v² that changes linearly with distance,
                // which is the constant-acceleration case.
                val v_x_sq = (v1sq + ratio * (v2sq - v1sq)).coerceAtLeast(0f)
                val v_x = sqrt(v_x_sq)

                val denominator = v1 + v_x
                // Under constant acceleration, time equals distance divided by average speed, so
                // the share of segment time elapsed is ratio·(v1+v2)/(v1+v_x). Example: v1=10,
                // v2=30 and ratio 0.5 give v_x≈22.36 and a timeRatio of about 0.618, because the
                // slower first half takes longer.
                val timeRatio = if (denominator > 0.01f) {
                    ((ratio * (v1 + v2)) / denominator).coerceIn(0f, 1f)
                } else {
                    ratio
                }

                (p1.lapTimeMs + timeRatio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            } else {
                (p1.lapTimeMs + ratio * (p2.lapTimeMs - p1.lapTimeMs)).toDouble()
            }
        }
    }

    // A positive result means the current lap is slower than the best at this distance.
    return currentLapTimeMs - benchmarkTimeMs
}

/**
 * Calculates the stint delta by matching the current 3D position to the nearest segment of the best lap trace
 * and interpolating the benchmark time along that segment using the point speeds.
 * A supplied context and result object are reused instead of allocating new ones.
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
    if (stintBestLapTimeMs <= 0 || stintBestLapTimeMs == Int.MAX_VALUE || currentLapTimeMs <= 0.0) return null
    if (stintBestTrace.size < 2) return null

    val traceSize = stintBestTrace.size

    // Reusing a context requires reset so that the previous call's best match does not carry over.
    val ctx = if (context != null) {
        context.reset()
        context
    } else {
        HighPrecisionDeltaContext()
    }

    // 1. Consecutive Match Fast Path (search near the previously matched segment)
    if (lastMatchedIndex in 0..(traceSize - 2)) {
        // The window reaches 15 segments back and 45 ahead. It is capped at traceSize-2 because
        // segment i uses points i and i+1.
        val searchRadius = 15
        val startIdx = (lastMatchedIndex - searchRadius).coerceAtLeast(0)
        val endIdx = (lastMatchedIndex + searchRadius + 30).coerceAtMost(traceSize - 2)
        for (i in startIdx..endIdx) {
            ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
        }
    }

    // 2. Global Search / Reconnect Schema
    if (ctx.bestIndex == -1 || ctx.bestDistSq > 625.0) {
        ctx.reset()
        // Early in a lap with no prior match, only the first half of the trace is searched, so a
        // lap start cannot match the trace's closing points.
        val searchSize = if (lastMatchedIndex <= 0 && currentLapTimeMs < 5000.0 && traceSize > 20) {
            (traceSize / 2).coerceAtLeast(2)
        } else {
            traceSize
        }

        val step = 10
        var coarseBestIdx = 0
        var coarseMinDistSq = Double.MAX_VALUE
        // The coarse pass checks only every 10th point's squared distance to the car.
        for (i in 0..searchSize - 1 step step) {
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

        val maxSegmentIdx = (searchSize - 1).coerceAtMost(traceSize - 2)
        // The fine window spans 25 segments on each side of the coarse best. For example, a
        // coarseBestIdx of 40 scans segments 15 to 65, clamped to valid segments.
        val fineStart = (coarseBestIdx - step * 2 - step / 2).coerceAtLeast(0)
        val fineEnd = (coarseBestIdx + step * 2 + step / 2).coerceAtMost(maxSegmentIdx)
        for (i in fineStart..fineEnd) {
            ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
        }

        // If the fine window matched nothing, every segment in the searched range is tested.
        if (ctx.bestIndex == -1) {
            for (i in 0..maxSegmentIdx) {
                ctx.testSegment(i, currentX, currentY, currentZ, stintBestTrace, traceSize)
            }
        }
    }

    // 3. Resolve result
    if (ctx.bestIndex == -1 || ctx.bestDistSq > 10000.0) return null

    val idx = ctx.bestIndex
    val p1 = stintBestTrace[idx]
    // bestIndex comes only from segment tests capped at traceSize-2, so idx+1 is in range.
    val p2 = stintBestTrace[idx + 1]

    val v1 = p1.speed.toDouble()
    val v2 = p2.speed.toDouble()
    val t = ctx.bestRatio

    // This is the same constant-acceleration timing as calculateLiveStintDelta, with t as the
    // segment fraction found by the match.
    val benchmarkTimeMs = if (v1 > 0.05 || v2 > 0.05) {
        val v1sq = v1 * v1
        val v2sq = v2 * v2
        val vTSq = (v1sq + t * (v2sq - v1sq)).coerceAtLeast(0.0)
        val vT = sqrt(vTSq)
        val denominator = v1 + vT
        val timeRatio = if (denominator > 0.01) {
            ((t * (v1 + v2)) / denominator).coerceIn(0.0, 1.0)
        } else {
            t
        }
        p1.lapTimeMs + timeRatio * (p2.lapTimeMs - p1.lapTimeMs)
    } else {
        p1.lapTimeMs + t * (p2.lapTimeMs - p1.lapTimeMs)
    }

    val deltaMs = currentLapTimeMs - benchmarkTimeMs

    // Filling the caller's object avoids an allocation on every call.
    if (outResult != null) {
        outResult.deltaMs = deltaMs
        outResult.matchedIndex = idx
        return outResult
    }

    return HighPrecisionDeltaResult(deltaMs, idx)
}

/**
 * Checks if a given lap was completed at 100% fuel load.
 * Approximates fuel usage by analyzing the first and last telemetry packet of the lap.
 * Falls back to the time trial flag when the telemetry data is missing or cannot be read.
 */
fun isLap100PercentFuel(lap: SavedLapEntity): Boolean {
    try {
        val rawData = readTelemetryData(lap.filePath)
        // Reading the floats at offsets 68 and 72 needs at least 76 bytes.
        if (rawData != null && rawData.size >= 76) {
            val fuelStart = rawData.readFloatLe(68)
            val fuelCapacity = rawData.readFloatLe(72)

            // The last packet's fuel is read at offset 68 within its own record, located by
            // multiplying the stride by the index.
            val (stride, count) = GT7LapBinaryReader.resolveStrideAndCount(rawData)
            val bytesPerPacket = stride.toInt()

            val fuelEnd = if (count > 1) {
                val lastPacketOffset = (count - 1) * bytesPerPacket
                rawData.readFloatLe(lastPacketOffset + 68)
            } else {
                fuelStart
            }

            // A capacity of zero or less skips the fuel checks and counts the lap as full fuel.
            if (fuelCapacity > 0f) {
                val usedFuel = fuelStart - fuelEnd
                // A drop of more than 0.05 between the first and last packet means fuel was
                // consumed.
                if (usedFuel > 0.05f) {
                    return false
                }
                // Either a 99.5% fill ratio or an absolute start value of at least 99.5 is
                // accepted.
                return (fuelStart / fuelCapacity) >= 0.995f || fuelStart >= 99.5f
            }
            return true
        }
    } catch (e: Exception) {
        // Ignore parsing exceptions
    }
    // This line is reached when the data is missing, is shorter than 76 bytes, or throws while
    // being parsed.
    return lap.isTimeTrial
}

/**
 * Builds a LapDistancePoint trace with cumulative distances from raw GTData packets.
 */
fun buildLapTraceFromGtData(lapDataList: List<GTData>, lapTimeMillis: Int): List<LapDistancePoint> {
    if (lapDataList.isEmpty()) return emptyList()

    val trace = ArrayList<LapDistancePoint>(lapDataList.size)
    var cumulativeDist = 0f
    var prevX = lapDataList.first().positionX
    var prevY = lapDataList.first().positionY
    var prevZ = lapDataList.first().positionZ

    val numPackets = lapDataList.size
    val firstId = lapDataList.first().packageId
    val lastId = lapDataList.last().packageId
    // The spread of packageId places each packet in time. With no spread, or for ids outside the
    // range, the list index is used instead.
    val denominator = lastId - firstId

    var maxLapTimeMs = 0

    for (i in lapDataList.indices) {
        val packet = lapDataList[i]
        val dx = packet.positionX - prevX
        val dy = packet.positionY - prevY
        val dz = packet.positionZ - prevZ
        val stepDist = sqrt(dx * dx + dy * dy + dz * dz)

        // Large jumps (e.g. teleports or resets) are not counted as driven distance
        if (stepDist < 150f) {
            cumulativeDist += stepDist
        }

        prevX = packet.positionX
        prevY = packet.positionY
        prevZ = packet.positionZ

        // Example: ids 1000 to 1600 and packet 1300 give 0.5, which is 45000 ms of a 90000 ms lap.
        val progressRatio = if (denominator > 0) {
            if (packet.packageId in firstId..lastId) {
                (packet.packageId - firstId).toDouble() / denominator.toDouble()
            } else {
                if (numPackets > 1) i.toDouble() / (numPackets - 1).toDouble() else 0.0
            }
        } else {
            if (numPackets > 1) i.toDouble() / (numPackets - 1).toDouble() else 0.0
        }

        // Lap time never decreases along the trace
        val lapTimeAtPacket = maxOf(maxLapTimeMs, (progressRatio.coerceIn(0.0, 1.0) * lapTimeMillis).toInt())
        maxLapTimeMs = lapTimeAtPacket

        // A point is kept every 0.25 m, plus the first and last packet. The last point may
        // therefore sit less than 0.25 m after the one before it.
        if (trace.isEmpty() || cumulativeDist - trace.last().distanceMeters >= 0.25f || i == lapDataList.lastIndex) {
            trace.add(
                LapDistancePoint(
                    distanceMeters = cumulativeDist,
                    lapTimeMs = lapTimeAtPacket,
                    speed = packet.carSpeed,
                    x = packet.positionX,
                    y = packet.positionY,
                    z = packet.positionZ,
                    timeOnTrackMillis = packet.timeOnTrack
                )
            )
        }
    }

    return trace
}
