/*
 * Records gear, rpm, car id and rev warning and limit rpm per sample in five parallel ring buffers
 * sharing one write index, so one read index gives a single sample's values across all five. Once
 * capacity is reached, each add overwrites the oldest sample.
 */
package com.garnonex.pitcrewhub.telemetry.view

class GearHistoryBuffer(private val capacity: Int = 600) {
    private val gear = IntArray(capacity)
    private val rpm = FloatArray(capacity)
    /**
     * Car id and rev thresholds are stored per sample, so each sample keeps the values passed with
     * it even if later samples carry different ones.
     */
    private val carId = IntArray(capacity)
    private val revWarningRpm = IntArray(capacity)
    private val revLimitRpm = IntArray(capacity)
    var size = 0
        private set
    private var writeIndex = 0

    fun add(g: Int, r: Float, car: Int, revWarn: Int, revLim: Int) {
        gear[writeIndex] = g
        rpm[writeIndex] = r
        carId[writeIndex] = car
        revWarningRpm[writeIndex] = revWarn
        revLimitRpm[writeIndex] = revLim

        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) size++
    }

    fun getGear(index: Int): Int {
        // Index 0 is the oldest kept sample: before wrapping that is slot 0, afterwards slot
        // writeIndex.
        val start = if (size == capacity) writeIndex else 0
        return gear[(start + index) % capacity]
    }

    fun getRpm(index: Int): Float {
        val start = if (size == capacity) writeIndex else 0
        return rpm[(start + index) % capacity]
    }

    fun getCarId(index: Int): Int {
        val start = if (size == capacity) writeIndex else 0
        return carId[(start + index) % capacity]
    }

    fun getRevWarningRpm(index: Int): Int {
        val start = if (size == capacity) writeIndex else 0
        return revWarningRpm[(start + index) % capacity]
    }

    fun getRevLimitRpm(index: Int): Int {
        val start = if (size == capacity) writeIndex else 0
        return revLimitRpm[(start + index) % capacity]
    }

    fun clear() {
        size = 0
        writeIndex = 0
    }
}
