/*
 * Keeps the latest gear, rpm, car id and rev threshold samples in parallel arrays used as one
 * ring, overwriting the oldest once full; getters read samples oldest first.
 */
package com.garnonex.pitcrewhub.telemetry.view

class GearHistoryBuffer(val capacity: Int = 600) {
    val gear = IntArray(capacity)
    val rpm = FloatArray(capacity)
    val carId = IntArray(capacity)
    val revWarningRpm = IntArray(capacity)
    val revLimitRpm = IntArray(capacity)
    var size = 0; private set
    private var writeIndex = 0
    fun add(g: Int, r: Float = 0f, car: Int = 0, revWarn: Int = 0, revLim: Int = 0) {
        gear[writeIndex] = g; rpm[writeIndex] = r; carId[writeIndex] = car
        revWarningRpm[writeIndex] = revWarn; revLimitRpm[writeIndex] = revLim
        // Wraps the write position so that once the ring is full, the next add overwrites the
        // oldest slot.
        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) size++
    }
    // Index 0 is the oldest stored sample
    fun getGear(index: Int): Int = gear[((if (size == capacity) writeIndex else 0) + index) % capacity]
    /**
     * Example with capacity 600 after 601 adds: writeIndex is 1, so index 0 reads slot 1 and index
     * 599 wraps to slot 0.
     */
    fun getRpm(index: Int): Float = rpm[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun getCarId(index: Int): Int = carId[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun getRevWarningRpm(index: Int): Int = revWarningRpm[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun getRevLimitRpm(index: Int): Int = revLimitRpm[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun clear() { size = 0; writeIndex = 0 }
}
