package com.garnonex.pitcrewhub.telemetry.view

/**
 * Track each wheel's peak slip in either direction, decaying the
 * held peak by 1.8 % each sample so older excursions fade. Held
 * peaks that decay inside (-1, 1) drop to zero.
 */
internal class PeakSlipHoldState {
    val peakNegative = FloatArray(4)
    val peakPositive = FloatArray(4)

    fun update(fl: Float, fr: Float, rl: Float, rr: Float) {
        val raw = floatArrayOf(fl, fr, rl, rr)
        // Each sample keeps 98.2 % of the held value. A peak of 10 falls below 1 after about 127
        // samples without a larger reading.
        val decay = 0.982f
        for (i in 0..3) {
            val decayedNeg = peakNegative[i] * decay
            peakNegative[i] = if (raw[i] < decayedNeg) raw[i]
            else if (decayedNeg > -1f) 0f else decayedNeg
            val decayedPos = peakPositive[i] * decay
            peakPositive[i] = if (raw[i] > decayedPos) raw[i]
            else if (decayedPos < 1f) 0f else decayedPos
        }
    }
}
