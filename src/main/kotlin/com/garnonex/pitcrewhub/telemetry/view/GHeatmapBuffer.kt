/*
 * Counts hits on a square grid of normalized x/y positions, tracking the peak count and a version
 * that increments on every record and clear.
 */
package com.garnonex.pitcrewhub.telemetry.view

class GHeatmapBuffer(val gridSize: Int = 25) {
    val counts = IntArray(gridSize * gridSize)
    var maxHitCount = 1
        private set
    var hasData = false
        private set
    var version = 0
        private set

    fun record(normX: Float, normY: Float) {
        // Values outside 0..1 go to edge bins; normX 1.0 with gridSize 25 gives 25, clamped to 24.
        val binX = (normX * gridSize).toInt().coerceIn(0, gridSize - 1)
        val binY = (normY * gridSize).toInt().coerceIn(0, gridSize - 1)
        val idx = binY * gridSize + binX
        counts[idx]++
        if (counts[idx] > maxHitCount) maxHitCount = counts[idx]
        hasData = true
        version++
    }

    fun clear() {
        counts.fill(0)
        maxHitCount = 1
        hasData = false
        version++
    }
}
