/*
 * Finds the trace segment nearest a 3D point: call reset, then testSegment per candidate index,
 * then read bestIndex and bestRatio, with bestIndex still -1 if no segment qualified.
 */
package com.garnonex.pitcrewhub.telemetry.view

class HighPrecisionDeltaContext {
    var bestDistSq = Double.MAX_VALUE
    var bestIndex = -1
    var bestRatio = 0.0

    fun reset() {
        bestDistSq = Double.MAX_VALUE
        bestIndex = -1
        bestRatio = 0.0
    }

    fun testSegment(
        i: Int,
        currentX: Float,
        currentY: Float,
        currentZ: Float,
        stintBestTrace: List<LapDistancePoint>,
        traceSize: Int
    ) {
        // A segment needs a following point, so the last index is skipped.
        if (i < 0 || i >= traceSize - 1) return

        val p1 = stintBestTrace[i]
        val p2 = stintBestTrace[i + 1]

        val vx = (p2.x - p1.x).toDouble()
        val vy = (p2.y - p1.y).toDouble()
        val vz = (p2.z - p1.z).toDouble()

        val lenSq = vx * vx + vy * vy + vz * vz
        // Skips segments whose endpoints nearly coincide, since dividing by lenSq would be
        // unstable.
        if (lenSq < 0.0001) return

        val wx = (currentX - p1.x).toDouble()
        val wy = (currentY - p1.y).toDouble()
        val wz = (currentZ - p1.z).toDouble()

        val dot = (wx * vx + wy * vy + wz * vz)
        // Clamping keeps the projection on the segment; a point past p2 gives u = 1, so distance
        // is measured to p2.
        val u = (dot / lenSq).coerceIn(0.0, 1.0)

        val projX = p1.x + u * vx
        val projY = p1.y + u * vy
        val projZ = p1.z + u * vz

        val dx = currentX - projX
        val dy = currentY - projY
        val dz = currentZ - projZ

        val distSq = (dx * dx + dy * dy + dz * dz)

        if (distSq < bestDistSq) {
            bestDistSq = distSq
            bestIndex = i
            bestRatio = u
        }
    }
}
