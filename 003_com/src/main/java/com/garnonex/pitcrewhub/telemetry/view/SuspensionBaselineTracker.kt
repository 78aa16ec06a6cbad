package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Maintains a rolling baseline for suspension deflection.
 * Adapts its "zero" point to the current car.
 */
class SuspensionBaselineTracker {
    var baselineFL: Float = 0f
        private set
    var baselineFR: Float = 0f
        private set
    var baselineRL: Float = 0f
        private set
    var baselineRR: Float = 0f
        private set

    var isInitialized: Boolean = false
        private set

    private var lastCarId: Int = -1

    fun update(data: GTData?) {
        if (data == null) return
        
        // Ignore invalid or disconnected telemetry
        val sfl = data.suspensionFL
        val sfr = data.suspensionFR
        val srl = data.suspensionRL
        val srr = data.suspensionRR
        
        // Skip frames where all four readings are at or below 0.001; one live corner is enough to
        // pass.
        if (sfl <= 0.001f && sfr <= 0.001f && srl <= 0.001f && srr <= 0.001f) return
        // NaN fails every comparison above, so it needs its own check or it would poison the
        // baseline for good.
        if (sfl.isNaN() || sfr.isNaN() || srl.isNaN() || srr.isNaN()) return

        // Re-initialize on car change
        if (!isInitialized || (data.carId > 0 && data.carId != lastCarId)) {
            // Fast-snap on first valid data or car change
            baselineFL = (sfl + sfr) * 0.5f
            // Both sides of an axle take the axle average, and the update below moves them toward
            // the same target, so FL always equals FR and RL equals RR.
            baselineFR = (sfl + sfr) * 0.5f
            baselineRL = (srl + srr) * 0.5f
            baselineRR = (srl + srr) * 0.5f
            lastCarId = data.carId
            isInitialized = true
            return
        }

        // Self-adjusting rates: adapt faster when stationary
        val rate = if (data.carSpeed < 5f) 0.08f else 0.015f
        val front = (sfl + sfr) * 0.5f
        val rear = (srl + srr) * 0.5f
        baselineFL += (front - baselineFL) * rate
        baselineFR += (front - baselineFR) * rate
        baselineRL += (rear - baselineRL) * rate
        baselineRR += (rear - baselineRR) * rate
    }

    /**
     * The next valid frame snaps straight to the current averages.
     */
    fun reset() {
        baselineFL = 0f
        baselineFR = 0f
        baselineRL = 0f
        baselineRR = 0f
        isInitialized = false
        lastCarId = -1
    }
}
