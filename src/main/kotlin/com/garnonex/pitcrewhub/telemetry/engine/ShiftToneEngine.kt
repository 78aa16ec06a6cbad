package com.garnonex.pitcrewhub.telemetry.engine

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.model.CarShiftProfile
import com.garnonex.pitcrewhub.telemetry.model.GrCarShiftData

/**
 * HUD beep state engine that dynamically calculates when to trigger a gear shift beep.
 *
 * Includes support for adjustable beep trigger offsets (trigger early so reaction
 * times synchronize with the power band peak).
 *
 * Inputs are telemetry values (throttle, brake, speed, RPM limits) and the assigned car profile.
 */
class ShiftToneEngine(
    var cooldownMs: Long = 400L,
    earlyTriggerPercentage: Float = 0.020f // Fraction of the target RPM by which the beep fires early
) {
    /**
     * Default profile until setCarProfile is called; it is the last fallback for the target RPM.
     */
    private var carProfile: CarShiftProfile = CarShiftProfile()

    /**
     * Kept within 0.1%–10%. The setter clears the cache because cached trigger RPMs are computed
     * from this percentage.
     */
    var earlyTriggerPercentage: Float = earlyTriggerPercentage.coerceIn(0.001f, 0.100f)
        set(value) {
            field = value.coerceIn(0.001f, 0.100f)
            cachedCarId = -1
            cachedTriggerMap = null
        }

    /**
     * A value of 0 lets the first beep fire once the timestamp reaches cooldownMs.
     */
    private var lastBeepTimestampMs = 0L
    private var lastGear = 1
    private var beepTriggeredInCurrentGear = false

    /** Cached car ID for trigger map lookup avoidance. */
    private var cachedCarId = -1
    /** Cached trigger RPM map for the current car/tolerance. */
    private var cachedTriggerMap: Map<Int, Int>? = null

    /**
     * Assigns the car profile and invalidates the cached trigger map.
     */
    fun setCarProfile(profile: CarShiftProfile) {
        carProfile = profile
        cachedCarId = -1
        cachedTriggerMap = null
    }

    /**
     * Updates the gear-shift beep state based on incoming live telemetry packet fields.
     *
     * @param currentRpm current car RPM
     * @param currentGear current gear selection
     * @param throttle accelerator pedal depression
     * @param brake brake pedal depression
     * @param carSpeed car road speed
     * @param revWarningRpm rev warning RPM from the packet, used if no car data is available
     * @param revLimitRpm rev limiter RPM from the packet, used if no car data is available
     * @param carId the active car identifier for trigger rpm caching
     * @param inRace true if racing process is running
     * @param isPaused true if physics engine is paused
     * @param timestampMs timestamp in ms (defaults to system clock)
     * @return true if shift chirp should be executed
     */
    fun processTelemetry(
        currentRpm: Float,
        currentGear: Int,
        throttle: Float,
        brake: Float = 0f,
        carSpeed: Float = 0f,
        revWarningRpm: Int = 0,
        revLimitRpm: Int = 0,
        carId: Int = 0,
        inRace: Boolean = true,
        isPaused: Boolean = false,
        timestampMs: Long = getCurrentTimeMillis()
    ): Boolean {
        // Neutral, reverse, pause and non-race states re-arm the beep and record the gear, so the
        // gear-change check below compares against the latest gear.
        if (!inRace || isPaused || currentGear <= 0) {
            lastGear = currentGear
            beepTriggeredInCurrentGear = false
            return false
        }

        val now = timestampMs

        // A gear change resets the per-gear beep state
        if (currentGear != lastGear) {
            lastGear = currentGear
            beepTriggeredInCurrentGear = false
        }

        // No beep while off-throttle or braking
        if (throttle < 60f || brake > 20f) {
            // Runs after the gear-change reset, so an upshift made off-throttle still re-arms the
            // beep for the new gear.
            return false
        }

        // Guard rapid shifting (cooldown) and ensure we haven't already dinged in this gear cycle
        if (now - lastBeepTimestampMs < cooldownMs || beepTriggeredInCurrentGear) {
            return false
        }

        // Select model-specific or user-calibrated optimal shift RPM target
        val activeCarId = if (carId != 0) carId else carProfile.carId

        // Refresh cached trigger RPM map only if car changes or if not loaded
        if (activeCarId != cachedCarId || cachedTriggerMap == null) {
            cachedCarId = activeCarId
            // Probing gear 1 tells whether the car has table data. The full table is built for all
            // cars but only this car's row is kept, and it is rebuilt only when the car or
            // percentage changes.
            cachedTriggerMap = if (GrCarShiftData.getTriggerRpmForCarAndGear(activeCarId, 1, earlyTriggerPercentage) != null) {
                GrCarShiftData.calculateTriggerRpms(earlyTriggerPercentage)[activeCarId]
            } else {
                null
            }
        }

        // Null when the car has no table row or this gear is missing, so the fallbacks below
        // apply. The table value is used as-is, without the per-gear margin.
        val mappedTriggerRpm = cachedTriggerMap?.get(currentGear)?.toFloat()

        // Higher gears trigger slightly later by reducing the early-trigger percentage
        val gearSafetyMarginDelta = when (currentGear) {
            in 1..3 -> 0f // 1st, 2nd, 3rd: full early-trigger percentage
            4 -> 0.005f // 4th: reduce by 0.5%
            else -> 0.010f // 5th and above: reduce by 1%
        }
        // Example: the default 0.020 in 5th gives 0.010 and a scale of 0.99, so a rev warning of
        // 8000 beeps at 7920. The floor of 0.001 applies when the percentage is below the margin.
        val independentTriggerPercentage = (earlyTriggerPercentage - gearSafetyMarginDelta).coerceAtLeast(0.001f)
        val percentageScale = (1f - independentTriggerPercentage)

        // Target RPM calculation
        val activeTargetRpm = mappedTriggerRpm ?: when {
            revWarningRpm > 0 -> (revWarningRpm * percentageScale)
            // Example for gears 1–3 with the default percentage: a limiter of 8000 gives 8000 ×
            // 0.98 × 0.98 = 7683.2.
            revLimitRpm > 0 -> (revLimitRpm * 0.98f * percentageScale)
            else -> carProfile.getTargetShiftRpm(currentGear) * percentageScale
        }

        // Fires at most once per gear and never within cooldownMs of the previous beep.
        if (currentRpm >= activeTargetRpm) {
            lastBeepTimestampMs = now
            beepTriggeredInCurrentGear = true
            return true
        }

        return false
    }
}
