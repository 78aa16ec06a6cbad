package com.garnonex.pitcrewhub.telemetry.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garnonex.pitcrewhub.telemetry.model.GrCarShiftData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

import kotlin.math.max

/**
 * Engine state tracker that classifies upshifts against target shift RPMs and
 * accumulates the per-stint shift statistics and fuel behavior.
 * Only the aggregated stats are exposed as Compose state.
 */
class StintFuelShiftTracker(var shiftTolerancePct: Float = 0.03f) {

    /** Core reactive telemetry state for optimal Compose recompositions. Updates only on upshifts or stint changes. */
    var stats by mutableStateOf(StintShiftStats())
        /**
         * Replaced with a new object on every computeStats, so Compose observes each update.
         */
        private set

    /**
     * Starts at 1 so the first packet of stint 1 does not trigger a reset.
     */
    private var currentStintIndex = 1
    private var lastGear = 0
    private var lastRpm = 0f
    private var peakRpmInGear = 0f
    /**
     * A negative value means no fuel reading has been taken in this stint yet.
     */
    private var initialFuelInStint = -1.0f

    /** Set when fuel consumption is reported by the caller or observed as a drop in fuel level. */
    private var fuelConsumptionConfirmed = false

    private var shortShiftCount = 0
    private var powerBandShiftCount = 0
    private var overShiftCount = 0

    private var lastShiftEvent: ShiftEvent? = null

    /**
     * Holds the last 16 in-race packets; older entries are overwritten.
     */
    private val historySize = 16
    private val recentRpmHistory = FloatArray(historySize)
    private val recentGearHistory = IntArray(historySize)
    private var historyHead = 0
    private var historyCount = 0

    /**
     * Resets the tracker for a new stint.
     */
    fun resetStint(newStintIndex: Int = currentStintIndex) {
        currentStintIndex = newStintIndex
        lastGear = 0
        lastRpm = 0f
        peakRpmInGear = 0f
        initialFuelInStint = -1.0f
        fuelConsumptionConfirmed = false

        shortShiftCount = 0
        powerBandShiftCount = 0
        overShiftCount = 0

        lastShiftEvent = null

        historyHead = 0
        historyCount = 0

        computeStats(isTimeTrial = false)
    }

    /**
     * Processes each incoming live telemetry packet.
     */
    fun onTelemetryPacket(packet: GTData, currentStintIndex: Int, isTimeTrial: Boolean, hasActiveFuelConsumption: Boolean = false) {
        // Reset stint metrics on stint transitions
        if (currentStintIndex != this.currentStintIndex) {
            // Resets before the fuel checks so the new stint takes its own first fuel reading as
            // the baseline.
            resetStint(currentStintIndex)
        }

        // Confirm fuel consumption from the caller's flag or from a drop in fuel level
        if (hasActiveFuelConsumption) {
            fuelConsumptionConfirmed = true
        } else if (!isTimeTrial && packet.fuelCapacity > 0f) {
            // The baseline stays unset while fuel reads 0.
            if (initialFuelInStint < 0.0f && packet.currentFuel > 0f) {
                initialFuelInStint = packet.currentFuel
            } else if (initialFuelInStint > 0.0f) {
                val dropPercentage = initialFuelInStint - packet.currentFuel
                // Fuel must fall by at least 0.03 below the stint's first reading. Once set, it
                // stays confirmed until the next reset.
                if (dropPercentage >= 0.03f) {
                    fuelConsumptionConfirmed = true
                }
            }
        }

        // Fuel tracking runs even while paused or out of race, but shift tracking does not, and
        // lastGear is left unchanged.
        if (!packet.inRace || packet.isPaused) return

        val currGear = packet.currentGear.toInt()
        val currRpm = packet.rpm

        // Track peak RPM in the current gear while on throttle
        if (packet.throttle > 35f && currGear > 0) {
            // Only on-throttle samples count toward the peak.
            peakRpmInGear = max(peakRpmInGear, currRpm)
        }

        // Save in circular buffer
        recentRpmHistory[historyHead] = currRpm
        recentGearHistory[historyHead] = currGear
        historyHead = (historyHead + 1) % historySize
        if (historyCount < historySize) historyCount++

        // Did we just perform an upshift?
        if (lastGear in 1..7 && currGear > lastGear) {
            // Look back through recent history for a higher RPM in the previous gear
            var maxPeak = peakRpmInGear
            // Walks from newest to oldest. With historyHead 0, i = 0 reads index 15. The current
            // packet is in a higher gear, so it never matches.
            for (i in 0 until historyCount) {
                val idx = (historyHead - 1 - i + historySize) % historySize
                if (recentGearHistory[idx] == lastGear) {
                    if (recentRpmHistory[idx] > maxPeak) {
                        maxPeak = recentRpmHistory[idx]
                    }
                }
            }
            // Prefers the in-gear peak, then the previous packet's RPM, then the current RPM.
            val shiftRpm = if (maxPeak > 0f) maxPeak else if (lastRpm > 0f) lastRpm else currRpm

            // Ignore shifts below 1500 RPM
            if (shiftRpm >= 1500f) {
                val carId = packet.carId

                // Default fallback
                val defaultMaxRpm = 7500f

                // Target shift RPM: car data, then rev warning, then 98% of the rev limiter
                val targetOptimalRpm = GrCarShiftData.optimalShiftRpms[carId]?.get(lastGear)?.toFloat()
                    ?: if (packet.rpmRevWarning > 0) packet.rpmRevWarning.toFloat()
                    else if (packet.rpmRevLimiter > 0) packet.rpmRevLimiter * 0.98f
                    else defaultMaxRpm

                // Tolerance threshold bounds
                val lowerTolerance = targetOptimalRpm * (1f - shiftTolerancePct)
                // Example: a target of 7000 with 0.03 gives 6790–7210. Exactly 7210 counts as
                // power band, and anything above counts as wasting.
                val upperTolerance = targetOptimalRpm * (1f + shiftTolerancePct)

                // Determine shift type
                val shiftType = when {
                    shiftRpm > upperTolerance -> StintShiftType.WASTING_FUEL
                    shiftRpm >= lowerTolerance -> StintShiftType.POWER_BAND
                    else -> StintShiftType.SAVING_FUEL
                }

                // Count by shift type
                when (shiftType) {
                    StintShiftType.SAVING_FUEL -> shortShiftCount++
                    StintShiftType.POWER_BAND -> powerBandShiftCount++
                    StintShiftType.WASTING_FUEL -> overShiftCount++
                }

                lastShiftEvent = ShiftEvent(
                    fromGear = lastGear,
                    toGear = currGear,
                    shiftRpm = shiftRpm,
                    targetRpm = targetOptimalRpm,
                    rpmDelta = shiftRpm - targetOptimalRpm,
                    type = shiftType
                )

                // Update the observable stats only on actual shifts
                computeStats(isTimeTrial)
            }
            // The new gear's peak starts from the current RPM, even when the shift was ignored for
            // being under 1500.
            peakRpmInGear = currRpm
        } else if (currGear != lastGear) {
            // Non-upshift gear change
            peakRpmInGear = currRpm
        }

        lastGear = currGear
        lastRpm = currRpm
    }

    private fun computeStats(isTimeTrial: Boolean) {
        val total = shortShiftCount + powerBandShiftCount + overShiftCount

        // Truncated, so the three values can sum to below 100. For example, 1 of 3 shifts gives
        // 33.
        val shortPct = if (total > 0) (shortShiftCount * 100f / total).toInt() else 0
        val powerPct = if (total > 0) (powerBandShiftCount * 100f / total).toInt() else 0
        val overPct = if (total > 0) (overShiftCount * 100f / total).toInt() else 0

        val isFuelEnabled = !isTimeTrial && (fuelConsumptionConfirmed || (!isTimeTrial && initialFuelInStint > 0.0f && fuelConsumptionConfirmed))

        // Classify efficiency behavior
        val behavior = when {
            isTimeTrial -> StintBehaviorState.UNLIMITED_FUEL
            // Fewer than two counted shifts is too few to classify.
            total < 2 -> StintBehaviorState.CALCULATING
            !fuelConsumptionConfirmed -> StintBehaviorState.UNLIMITED_FUEL
            // Over-revving is checked before short shifting. With 5 shifts, 1 over (20%) reports
            // WASTING_FUEL even if 3 were short.
            overPct >= 20 -> StintBehaviorState.WASTING_FUEL
            shortPct >= 40 -> StintBehaviorState.SAVING_FUEL
            else -> StintBehaviorState.ON_POWER_BAND
        }

        stats = StintShiftStats(
            stintIndex = currentStintIndex,
            shortShiftCount = shortShiftCount,
            powerBandShiftCount = powerBandShiftCount,
            overShiftCount = overShiftCount,
            totalShifts = total,
            shortShiftPct = shortPct,
            powerBandPct = powerPct,
            overShiftPct = overPct,
            behaviorState = behavior,
            isFuelConsumptionEnabled = fuelConsumptionConfirmed && !isTimeTrial,
            lastShift = lastShiftEvent
        )
    }
}
