/*
 * Stores throttle and brake pairs in a fixed-capacity ring that overwrites the oldest pair once
 * full; getters return pairs in time order.
 */
package com.garnonex.pitcrewhub.telemetry.view

class InputHistoryBuffer(val capacity: Int = 600) {
    val throttle = FloatArray(capacity)
    val brake = FloatArray(capacity)
    var size = 0
        private set
    private var writeIndex = 0

    fun add(t: Float, b: Float) {
        throttle[writeIndex] = t
        brake[writeIndex] = b
        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) {
            size++
        }
    }

    // Index 0 is the oldest stored sample
    fun getThrottle(index: Int): Float {
        // Before the ring fills, data starts at slot 0; after that, the oldest sample sits at
        // writeIndex.
        val start = if (size == capacity) writeIndex else 0
        return throttle[(start + index) % capacity]
    }

    fun getBrake(index: Int): Float {
        val start = if (size == capacity) writeIndex else 0
        return brake[(start + index) % capacity]
    }

    fun clear() {
        size = 0
        writeIndex = 0
    }
}
