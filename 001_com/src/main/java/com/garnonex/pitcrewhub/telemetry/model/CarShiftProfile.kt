/*
 * Describes a car's rev limits, gear ratios and per-gear shift points, and picks the RPM to shift
 * at.
 */
package com.garnonex.pitcrewhub.telemetry.model

data class CarShiftProfile(
    val carId: Int = 0,
    val carName: String = "Default Car",
    val revLimitRpm: Int = 8000,
    val revBarStartRpm: Int = 6800,
    
    val gearRatios: List<Float> = listOf(3.5f, 2.4f, 1.8f, 1.4f, 1.1f, 0.9f),
    val optimalShiftRpms: Map<Int, Int> = mapOf(
        1 to 7800,
        2 to 7800,
        3 to 7700,
        4 to 7600,
        5 to 7500,
        6 to 7400
    )
) {
    fun getTargetShiftRpm(currentGear: Int): Int {
        // Unmapped gears fall back to 98% of the rev limit: 8000 gives 7840.
        return optimalShiftRpms[currentGear] ?: (revLimitRpm * 0.98f).toInt()
    }
}
