/*
 * Records throttle, brake and steering samples in three parallel ring arrays sharing one write
 * position, so a given index refers to the same moment in all three. Readers index 0..size-1,
 * oldest first.
 */
package com.garnonex.pitcrewhub.telemetry.view

class InputHistoryBuffer(val capacity: Int = 600) {
    val throttle = FloatArray(capacity)
    val brake = FloatArray(capacity)
    val steering = FloatArray(capacity)
    var size = 0; private set
    private var writeIndex = 0
    fun add(throttleValue: Float, brakeValue: Float, steeringValue: Float = 0f) {
        throttle[writeIndex] = throttleValue; brake[writeIndex] = brakeValue; steering[writeIndex] = steeringValue
        writeIndex = (writeIndex + 1) % capacity; if (size < capacity) size++
    }
    /**
     * Before the ring fills, the oldest sample is at slot 0; afterwards it is at writeIndex. E.g.
     * capacity 600 after 605 adds: writeIndex 5, index 0 reads slot 5.
     */
    fun getThrottle(index: Int): Float { val start = if (size==capacity) writeIndex else 0; return throttle[(start + index) % capacity] }
    fun getBrake(index: Int): Float { val start = if (size==capacity) writeIndex else 0; return brake[(start + index) % capacity] }
    fun getSteering(index: Int): Float { val start = if (size==capacity) writeIndex else 0; return steering[(start + index) % capacity] }
    /**
     * Only the counters reset; stale values stay in the arrays until overwritten, but getters
     * start again from slot 0.
     */
    fun clear() { size = 0; writeIndex = 0 }
}
