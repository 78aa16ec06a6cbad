/*
 * Finds corners in a list of map points and describes each one. It measures the heading change
 * across about 20 units of path behind and ahead of each point, then groups neighbouring flagged
 * points into runs. The slowest point of each run becomes the apex, which also records the peak
 * steering angle and the lowest forward gear near the run. Apexes closer than 35 units are then
 * merged. formatCornerMetricsText turns the chosen metrics of one apex into a short label.
 */
package com.garnonex.pitcrewhub.telemetry.view

/**
 * Parts always come out in the order speed, steer, gear, whatever the order of the set. toInt cuts
 * off the fraction, so with all metrics selected, speed 87.9, steer -42.6 and gear 3 give "87 •
 * -42° • G3". A gear outside 1..10 is left out, so selecting only GEAR with gear 0 gives "".
 */
fun formatCornerMetricsText(apex: CornerApex, selectedMetrics: Set<CornerMapMetric>): String {
    if (selectedMetrics.isEmpty()) return ""

    val parts = mutableListOf<String>()

    if (selectedMetrics.contains(CornerMapMetric.SPEED)) {
        parts.add("${apex.speedKmh.toInt()}")
    }
    if (selectedMetrics.contains(CornerMapMetric.STEER)) {
        parts.add("${apex.maxSteeringAngleDeg.toInt()}°")
    }
    if (selectedMetrics.contains(CornerMapMetric.GEAR) && apex.apexGear in 1..10) {
        parts.add("G${apex.apexGear}")
    }

    return parts.joinToString(" • ")
}

/**
 * Returns the lower of the two gears that lie in 1..10 and ignores the others, so (4, 2) gives 2,
 * (0, 3) gives 3 and (0, -1) gives 0.
 */
private fun minValidForwardGear(g1: Int, g2: Int): Int {
    val valid1 = g1 in 1..10
    val valid2 = g2 in 1..10
    return when {
        valid1 && valid2 -> minOf(g1, g2)
        valid1 -> g1
        valid2 -> g2
        else -> 0
    }
}

private fun extractCornerPostBrakingGear(
    points: List<MapDataPoint>,
    cornerStart: Int,
    cornerEndExclusive: Int,
    apexIdx: Int
): Int {
    // Search from just before the apex to just past the corner end for the
    // lowest forward gear, falling back to the whole corner. Reverse, neutral,
    // and invalid values are ignored before taking the minimum forward gear.
    var gear = Int.MAX_VALUE
    // The window starts two samples before the apex, but never before the corner start, and ends
    // two samples past the corner end, but never past the list end.
    val windowStart = (apexIdx - 2).coerceAtLeast(cornerStart)
    val windowEnd = (cornerEndExclusive + 2).coerceAtMost(points.size)
    for (i in windowStart until windowEnd) {
        val candidate = points[i].gear
        if (candidate in 1..10 && candidate < gear) gear = candidate
    }

    // The second scan only adds the corner samples more than two before the apex, since the window
    // already covered the rest.
    if (gear != Int.MAX_VALUE) return gear

    for (i in cornerStart until cornerEndExclusive) {
        val candidate = points[i].gear
        if (candidate in 1..10 && candidate < gear) gear = candidate
    }

    // 0 means no forward gear was found.
    return gear.takeIf { it != Int.MAX_VALUE } ?: 0
}

fun detectCorners(points: List<MapDataPoint>): List<CornerApex> {
    // With fewer than five points, no corners are returned.
    if (points.size < 5) return emptyList()
    val corners = mutableListOf<CornerApex>()

    // Holds the running path length in the x/z plane; y is not used.
    val cumulativeDist = FloatArray(points.size)
    cumulativeDist[0] = 0f
    for (i in 1 until points.size) {
        val p1 = points[i - 1]
        val p2 = points[i]
        val dist = Math.sqrt((Math.pow((p2.x - p1.x).toDouble(), 2.0).toFloat() + Math.pow((p2.z - p1.z).toDouble(), 2.0).toFloat()).toDouble()).toFloat()
        cumulativeDist[i] = cumulativeDist[i - 1] + dist
    }

    val LOOK_DISTANCE = 20f
    val ANGLE_THRESHOLD = Math.toRadians(10.0).toFloat() // 10 degrees

    val isCorner = BooleanArray(points.size)
    for (i in 0 until points.size) {
        var behindIdx = i
        // Steps back until the point is at least LOOK_DISTANCE behind or index 0 is reached; the
        // ahead loop does the same toward the last index.
        while (behindIdx > 0 && cumulativeDist[i] - cumulativeDist[behindIdx] < LOOK_DISTANCE) {
            behindIdx--
        }

        var aheadIdx = i
        while (aheadIdx < points.size - 1 && cumulativeDist[aheadIdx] - cumulativeDist[i] < LOOK_DISTANCE) {
            aheadIdx++
        }

        // A point with less than 10 units of path on either side, as happens near the list ends,
        // is never flagged.
        if (cumulativeDist[i] - cumulativeDist[behindIdx] < LOOK_DISTANCE * 0.5f) continue
        if (cumulativeDist[aheadIdx] - cumulativeDist[i] < LOOK_DISTANCE * 0.5f) continue

        val pb = points[behindIdx]
        val pi = points[i]
        val pa = points[aheadIdx]

        val v1x = pi.x - pb.x
        val v1z = pi.z - pb.z
        val v2x = pa.x - pi.x
        val v2z = pa.z - pi.z

        // This is the angle between the incoming and outgoing chords: straight chords give cos 1
        // and angle 0, while a right-angle turn gives cos 0 and angle π/2, which is flagged.
        val dotProduct = v1x * v2x + v1z * v2z
        val mag1 = Math.sqrt((v1x * v1x + v1z * v1z).toDouble()).toFloat()
        val mag2 = Math.sqrt((v2x * v2x + v2z * v2z).toDouble()).toFloat()

        if (mag1 > 0f && mag2 > 0f) {
            var cosTheta = dotProduct / (mag1 * mag2)
            // Rounding can push the value just past ±1, where acos would return NaN.
            cosTheta = cosTheta.coerceIn(-1f, 1f)
            val angle = Math.acos(cosTheta.toDouble()).toFloat()
            if (angle >= ANGLE_THRESHOLD) {
                isCorner[i] = true
            }
        }
    }

    var inCorner = false
    var cornerStart = -1

    // A run of flagged points ends at the first unflagged index i, which is exclusive.
    for (i in 0 until points.size) {
        if (isCorner[i]) {
            if (!inCorner) {
                inCorner = true
                cornerStart = i
            }
        } else {
            if (inCorner) {
                inCorner = false
                var minSpeed = Float.MAX_VALUE
                var maxSteer = 0f
                var apexIdx = cornerStart

                // The steering peak is taken over three extra samples on each side of the run,
                // clamped to the list bounds.
                val steerStart = (cornerStart - 3).coerceAtLeast(0)
                val steerEnd = (i + 3).coerceAtMost(points.size)

                // With strict < the earliest of equally slow points is kept as the apex.
                for (j in cornerStart until i) {
                    if (points[j].speedKmh < minSpeed) {
                        minSpeed = points[j].speedKmh
                        apexIdx = j
                    }
                }

                for (j in steerStart until steerEnd) {
                    val absSteer = Math.abs(points[j].steeringAngleDeg)
                    if (absSteer > maxSteer) {
                        maxSteer = absSteer
                    }
                }

                val apexGear = extractCornerPostBrakingGear(points, cornerStart, i, apexIdx)

                corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh, maxSteer, apexGear))
            }
        }
    }

    // A run that reaches the end of the list is closed here, with the same rules and the list end
    // as its bound.
    if (inCorner) {
        var minSpeed = Float.MAX_VALUE
        var maxSteer = 0f
        var apexIdx = cornerStart

        val steerStart = (cornerStart - 3).coerceAtLeast(0)

        for (j in cornerStart until points.size) {
            if (points[j].speedKmh < minSpeed) {
                minSpeed = points[j].speedKmh
                apexIdx = j
            }
        }

        for (j in steerStart until points.size) {
            val absSteer = Math.abs(points[j].steeringAngleDeg)
            if (absSteer > maxSteer) {
                maxSteer = absSteer
            }
        }

        val apexGear = extractCornerPostBrakingGear(points, cornerStart, points.size, apexIdx)

        corners.add(CornerApex(apexIdx, points[apexIdx].x, points[apexIdx].z, points[apexIdx].speedKmh, maxSteer, apexGear))
    }

    // Each apex is compared with the last kept apex, so a chain of close apexes merges into one.
    // The slower apex keeps its position and speed, and on equal speed the earlier one does. The
    // merged apex gets the larger steering peak and the lower valid gear.
    val MIN_DIST_BETWEEN_CORNERS = 35f
    val filteredCorners = mutableListOf<CornerApex>()

    for (corner in corners) {
        if (filteredCorners.isEmpty()) {
            filteredCorners.add(corner)
            continue
        }

        val last = filteredCorners.last()
        val dist = Math.sqrt((Math.pow((corner.x - last.x).toDouble(), 2.0).toFloat() + Math.pow((corner.z - last.z).toDouble(), 2.0).toFloat()).toDouble()).toFloat()

        if (dist < MIN_DIST_BETWEEN_CORNERS) {
            val combinedMaxSteer = Math.max(corner.maxSteeringAngleDeg, last.maxSteeringAngleDeg)
            val combinedGear = minValidForwardGear(corner.apexGear, last.apexGear)

            if (corner.speedKmh < last.speedKmh) {
                filteredCorners.removeAt(filteredCorners.size - 1)
                filteredCorners.add(corner.copy(maxSteeringAngleDeg = combinedMaxSteer, apexGear = combinedGear))
            } else {
                filteredCorners[filteredCorners.size - 1] = last.copy(maxSteeringAngleDeg = combinedMaxSteer, apexGear = combinedGear)
            }
        } else {
            filteredCorners.add(corner)
        }
    }

    return filteredCorners
}
