/*
 * Holds the last few x/y points in a ring read oldest first, with a version that increments on
 * every add and clear.
 */
package com.garnonex.pitcrewhub.telemetry.view

class GTrailBuffer(val capacity: Int = 15) {
    val x = FloatArray(capacity); val y = FloatArray(capacity)
    var size = 0; private set
    private var writeIndex = 0
    var version = 0; private set
    fun add(px: Float, py: Float) {
        x[writeIndex] = px; y[writeIndex] = py
        // With the default capacity 15, the sixteenth add overwrites slot 0.
        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) size++
        version++
    }
    // Index 0 is the oldest stored sample
    fun getX(index: Int): Float = x[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun getY(index: Int): Float = y[((if (size == capacity) writeIndex else 0) + index) % capacity]
    fun clear() {
        size = 0; writeIndex = 0
        version++
    }
}
