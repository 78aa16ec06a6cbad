/*
 * Keeps the most recent balance values in a fixed-size ring, clamped to -1..1, and lets callers
 * read them oldest first by position. push overwrites the oldest slot once full, and count stops
 * growing at capacity.
 */
package com.garnonex.pitcrewhub.telemetry.view

import kotlin.ranges.coerceIn

class HandlingHistoryBuffer(val capacity: Int = 150) {
    private val samples = FloatArray(capacity)
    private var writeIdx = 0
    var count = 0; private set
    fun push(balanceIndex: Float) {
        samples[writeIdx] = balanceIndex.coerceIn(-1f, 1f)
        writeIdx = (writeIdx + 1) % capacity
        if (count < capacity) count++
    }
    fun getOldestToNewest(index: Int): Float {
        if (index < 0 || index >= count) return 0f
        // Once full, writeIdx points at the oldest slot; e.g. capacity 150 after 160 pushes,
        // writeIdx is 10, so index 0 reads samples[10].
        return samples[((if (count < capacity) 0 else writeIdx) + index) % capacity]
    }
}
