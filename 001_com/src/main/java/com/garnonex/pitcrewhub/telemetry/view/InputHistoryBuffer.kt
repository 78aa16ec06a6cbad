/*
 * Keeps the last capacity throttle and brake samples in a ring buffer, overwriting the oldest once
 * full; getters treat index 0 as the oldest kept sample.
 */
package com.garnonex.pitcrewhub.telemetry.view

class InputHistoryBuffer(private val capacity: Int = 600) {
    private val throttle = FloatArray(capacity)
    private val brake = FloatArray(capacity)
    var size = 0
        private set
    private var writeIndex = 0

    fun add(t: Float, b: Float) {
        throttle[writeIndex] = t
        brake[writeIndex] = b
        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) size++
    }

    fun getThrottle(index: Int): Float {
        // Once full, writeIndex points at the oldest sample; e.g. capacity 600 after 601 adds,
        // writeIndex is 1, so index 0 reads slot 1.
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
