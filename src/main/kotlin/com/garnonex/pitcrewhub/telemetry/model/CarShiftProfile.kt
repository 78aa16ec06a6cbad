package com.garnonex.pitcrewhub.telemetry.model

/**
 * Shift settings and RPM structure for a specific car.
 *
 * @property carId The vehicle identifier.
 * @property carName A display-friendly name for the vehicle (e.g., "McLaren 720S").
 * @property revLimitRpm The RPM redline.
 * @property revBarStartRpm The RPM where the shift progress bar starts filling up.
 * @property gearRatios List of gear ratio multipliers (1st to 6+ gears).
 * @property optimalShiftRpms A map of gear to optimal shift RPM.
 */
data class CarShiftProfile(
    val carId: Int = 0,
    val carName: String = "Default Car",
    val revLimitRpm: Int = 8000,
    val revBarStartRpm: Int = 6_800,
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
    /**
     * Looks up the optimal target shift RPM for a given gear.
     *
     * @param currentGear The current gear index.
     * @return The target shift RPM, or 98% of the rev limit if the gear has no entry.
     */
    fun getTargetShiftRpm(currentGear: Int): Int {
        // Any gear missing from the map, such as 0 or 7 with the defaults, falls back to 98% of
        // the rev limit, truncated: 8000 gives 7840. An empty map uses this value for every gear.
        return optimalShiftRpms[currentGear] ?: (revLimitRpm * 0.98f).toInt()
    }
}
