package com.garnonex.pitcrewhub.telemetry.view

import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Returns apexes in point order, with fewer than five points giving an empty list. Distances use
 * only x and z.
 */
fun detectCorners(points: List<MapDataPoint>): List<CornerApex> {
    if (points.size < 5) return emptyList()

    val corners = mutableListOf<CornerApex>()

    // 1. Calculate cumulative distance for the loop
    val cumulativeDist = FloatArray(points.size)
    cumulativeDist[0] = 0f
    for (i in 1 until points.size) {
        val p1 = points[i-1]
        val p2 = points[i]
        val dist = sqrt((p2.x - p1.x).pow(2) + (p2.z - p1.z).pow(2))
        cumulativeDist[i] = cumulativeDist[i-1] + dist
    }

    // 2. Settings for Corner Detection
    val LOOK_DISTANCE = 30f // meters look before AND after to measure curvature
    val ANGLE_THRESHOLD = 0.2617994f // Minimum turn sharpness (approx 15 degrees)

    // 3. Pass 1: Identify "Turning" points
    val isCorner = BooleanArray(points.size)

    for(i in points.indices) {
        // Find index ~30m behind (A)
        var behindIdx = i
        // Walks back until at least LOOK_DISTANCE metres behind, or until index 0. It never wraps
        // past the start of the list, and the ahead search likewise stops at the last point.
        while(behindIdx > 0 && (cumulativeDist[i] - cumulativeDist[behindIdx]) < LOOK_DISTANCE) {
            behindIdx--
        }

        // Find index ~30m ahead (C)
        var aheadIdx = i
        while(aheadIdx < points.size - 1 && (cumulativeDist[aheadIdx] - cumulativeDist[i]) < LOOK_DISTANCE) {
            aheadIdx++
        }

        // Ensure we have enough data (start/end of loop buffers)
        if ((cumulativeDist[i] - cumulativeDist[behindIdx]) < LOOK_DISTANCE * 0.5f) continue
        if ((cumulativeDist[aheadIdx] - cumulativeDist[i]) < LOOK_DISTANCE * 0.5f) continue

        val pBehind = points[behindIdx]
        val pCurrent = points[i]
        val pAhead = points[aheadIdx]

        // Vector 1: Behind -> Current
        val v1x = pCurrent.x - pBehind.x
        val v1z = pCurrent.z - pBehind.z

        // Vector 2: Current -> Ahead
        val v2x = pAhead.x - pCurrent.x
        val v2z = pAhead.z - pCurrent.z

        // Dot Product for Angle
        val dotProduct = v1x * v2x + v1z * v2z
        val mag1 = sqrt(v1x * v1x + v1z * v1z)
        val mag2 = sqrt(v2x * v2x + v2z * v2z)

        // Zero-length vectors from repeated positions would divide by zero, so such points stay
        // unmarked.
        if (mag1 > 0f && mag2 > 0f) {
            var cosTheta = dotProduct / (mag1 * mag2)
            // Clamp to [-1, 1] to avoid Math.acos(>1) NaN errors due to float precision
            cosTheta = cosTheta.coerceIn(-1f, 1f)
            val angle = acos(cosTheta)

            // If angle is significant, it's a corner
            if (angle >= ANGLE_THRESHOLD) {
                isCorner[i] = true
            }
        }
    }

    // 4. Pass 2: Cluster points and find the "Apex"
    var inCorner = false
    var cornerStart = -1

    for (i in points.indices) {
        if (isCorner[i]) {
            if (!inCorner) {
                inCorner = true
                cornerStart = i
            }
        } else {
            if (inCorner) {
                // Just exited a corner - find the apex between start and i
                inCorner = false

                // Find min speed in this corner segment
                var minSpeed = Float.MAX_VALUE
                // The apex is the slowest point of the run, and on a tie the earliest point wins.
                var apexIdx = cornerStart

                for(j in cornerStart until i) {
                    if (points[j].speedKmh < minSpeed) {
                        minSpeed = points[j].speedKmh
                        apexIdx = j
                    }
                }

                corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh))
            }
        }
    }

    // Handle case where loop ends in a corner
    if (inCorner) {
        var minSpeed = Float.MAX_VALUE
        var apexIdx = cornerStart
        for(j in cornerStart until points.size) {
            if (points[j].speedKmh < minSpeed) {
                minSpeed = points[j].speedKmh
                apexIdx = j
            }
        }
        corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh))
    }

    // Filter duplicates (corners detected very close together can happen with noisy data)
    // Minimum 60 meters between corners
    val MIN_DIST_BETWEEN_CORNERS = 60f

    val filteredCorners = mutableListOf<CornerApex>()
    // Each apex is compared only with the last kept one, so a chain of close apexes collapses to
    // its slowest. The first and last apexes are never compared across the end of the list.
    for(corner in corners) {
        if (filteredCorners.isEmpty()) {
            filteredCorners.add(corner)
        } else {
            val last = filteredCorners.last()
            val dist = sqrt((corner.x - last.x).pow(2) + (corner.z - last.z).pow(2))
            if (dist >= MIN_DIST_BETWEEN_CORNERS) {
                filteredCorners.add(corner)
            } else {
                // If too close, keep the one with lower speed (more important corner)
                if (corner.speedKmh < last.speedKmh) {
                    filteredCorners.removeAt(filteredCorners.size - 1)
                    filteredCorners.add(corner)
                }
            }
        }
    }

    return filteredCorners
}
