/*
 * Finds corner apexes on a path of x/z points. A point is marked when the heading from a point
 * about 20 units behind to one about 20 units ahead turns by at least 10 degrees. Each run of
 * marked points becomes one apex at its slowest point, and apexes closer than 35 units are merged,
 * keeping the slower one.
 */
package com.garnonex.pitcrewhub.telemetry.view

import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

fun detectCorners(points: List<MapDataPoint>): List<CornerApex> {
    // Fewer than five points give no corners.
    if (points.size < 5) return emptyList()

    val corners = mutableListOf<CornerApex>()
    
    // 1. Calculate cumulative distances
    val cumulativeDist = FloatArray(points.size)
    cumulativeDist[0] = 0f
    for (i in 1 until points.size) {
        val p1 = points[i - 1]
        val p2 = points[i]
        val dist = sqrt((p2.x - p1.x).pow(2) + (p2.z - p1.z).pow(2))
        cumulativeDist[i] = cumulativeDist[i - 1] + dist
    }

    val LOOK_DISTANCE = 20f
    val ANGLE_THRESHOLD = 0.17453292f // 10 degrees in radians

    val isCorner = BooleanArray(points.size)

    for (i in points.indices) {
        // Find points roughly LOOK_DISTANCE behind
        var behindIdx = i
        // Moves back until LOOK_DISTANCE of path lies between behindIdx and i, or index 0 is
        // reached; the ahead loop mirrors this.
        while (behindIdx > 0 && cumulativeDist[i] - cumulativeDist[behindIdx] < LOOK_DISTANCE) {
            behindIdx--
        }

        // Find points roughly LOOK_DISTANCE ahead
        var aheadIdx = i
        while (aheadIdx < points.size - 1 && cumulativeDist[aheadIdx] - cumulativeDist[i] < LOOK_DISTANCE) {
            aheadIdx++
        }

        // Points with under 10 units of path on either side, as near the ends, are never marked.
        if (cumulativeDist[i] - cumulativeDist[behindIdx] < LOOK_DISTANCE * 0.5f || 
            cumulativeDist[aheadIdx] - cumulativeDist[i] < LOOK_DISTANCE * 0.5f) {
            continue // Not enough data around the point
        }

        val pb = points[behindIdx]
        val pi = points[i]
        val pa = points[aheadIdx]

        val v1x = pi.x - pb.x
        val v1z = pi.z - pb.z
        val v2x = pa.x - pi.x
        val v2z = pa.z - pi.z

        val dotProduct = v1x * v2x + v1z * v2z
        val mag1 = sqrt(v1x * v1x + v1z * v1z)
        val mag2 = sqrt(v2x * v2x + v2z * v2z)

        // A zero-length vector, as from repeated coordinates, has no direction, so the point stays
        // unmarked.
        if (mag1 > 0f && mag2 > 0f) {
            val cosTheta = dotProduct / (mag1 * mag2)
            // Rounding can push cosTheta just outside -1..1, where acos returns NaN and the
            // threshold test would fail.
            val clamped = cosTheta.coerceIn(-1f, 1f)
            // Example: behind (0,0), point (20,0) and ahead (20,20) give vectors (20,0) and
            // (0,20), dot 0, angle about 1.571 rad; a straight line gives 0.
            val angle = acos(clamped) // Angle in radians

            if (angle >= ANGLE_THRESHOLD) {
                isCorner[i] = true
            }
        }
    }

    // 2. Group contiguous corner points and find the minimum-speed point in each group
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
                inCorner = false
                // Find min speed apex
                var minSpeed = Float.MAX_VALUE
                var apexIdx = cornerStart
                for (j in cornerStart until i) {
                    if (points[j].speedKmh < minSpeed) {
                        minSpeed = points[j].speedKmh
                        apexIdx = j
                    }
                }
                corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh))
            }
        }
    }
    // Clean up trailing corner
    if (inCorner) {
        var minSpeed = Float.MAX_VALUE
        var apexIdx = cornerStart
        for (j in cornerStart until points.size) {
            if (points[j].speedKmh < minSpeed) {
                minSpeed = points[j].speedKmh
                apexIdx = j
            }
        }
        corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh))
    }

    // 3. Filter out corners that are closer than MIN_DIST_BETWEEN_CORNERS to the previous one
    val MIN_DIST_BETWEEN_CORNERS = 35f
    val filteredCorners = mutableListOf<CornerApex>()
    for (corner in corners) {
        if (filteredCorners.isEmpty()) {
            filteredCorners.add(corner)
        } else {
            val last = filteredCorners.last()
            val dist = sqrt((corner.x - last.x).pow(2) + (corner.z - last.z).pow(2))
            // Each apex is compared only with the last kept one, and a slower close apex replaces
            // it, so whether a later apex survives depends on which earlier one was kept.
            if (dist < MIN_DIST_BETWEEN_CORNERS) {
                // Keep the one with lower speed
                if (corner.speedKmh < last.speedKmh) {
                    filteredCorners.removeAt(filteredCorners.size - 1)
                    filteredCorners.add(corner)
                }
            } else {
                filteredCorners.add(corner)
            }
        }
    }

    return filteredCorners
}
