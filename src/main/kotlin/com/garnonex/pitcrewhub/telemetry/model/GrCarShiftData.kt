/*
 * Holds a fixed table of optimal shift RPMs per car ID and gear, and turns it into slightly lower
 * "trigger" RPMs so a shift notification can fire before the optimal point. calculateTriggerRpms
 * walks every car and gear in optimalShiftRpms. It takes a clamped base percentage, narrows it by
 * gear band, and scales each RPM down by that amount. shiftTriggerRpms lazily caches the result
 * for the default 2% offset. getTriggerRpmForCarAndGear answers single lookups: it reads that
 * cache when the default percentage is passed and recomputes the whole table for any other value.
 * Car IDs found only in the pending maps have no entry in optimalShiftRpms, so every lookup for
 * them returns null.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlin.math.roundToInt

/**
 * Car data with optimal shift points per gear, keyed by car ID.
 * Trigger RPMs for early shift notifications are derived from these optimal shift points
 * using a percentage offset per gear.
 */
object GrCarShiftData {

    /**
     * Default early-shift offset: the trigger fires 2% (0.02f) below the optimal shift RPM.
     */
    const val DEFAULT_EARLY_TRIGGER_PERCENTAGE = 0.02f

    /**
     * Maps car IDs to their optimal shift points for each gear
     */
    val optimalShiftRpms: Map<Int, Map<Int, Int>> = mapOf(
        116 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 8000, 5 to 7950
        ),
        216 to mapOf(
            1 to 7100, 2 to 7050, 3 to 6950, 4 to 6850, 5 to 6950
        ),
        1466 to mapOf(
            1 to 7850, 2 to 7700, 3 to 7650, 4 to 7650, 5 to 7650
        ),
        1510 to mapOf(
            1 to 7950, 2 to 7800, 3 to 7700, 4 to 7650, 5 to 7700
        ),
        1516 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7350, 4 to 7300, 5 to 7350
        ),
        3348 to mapOf(
            1 to 9500, 2 to 9400, 3 to 9250, 4 to 9100, 5 to 9100
        ),
        3349 to mapOf(
            1 to 9000, 2 to 8900, 3 to 8800, 4 to 8700, 5 to 8650
        ),
        3350 to mapOf(
            1 to 9000, 2 to 9000, 3 to 9000, 4 to 8850, 5 to 8850
        ),
        3397 to mapOf(
            1 to 9000, 2 to 9000, 3 to 9000, 4 to 9000, 5 to 9000
        ),
        3523 to mapOf(
            1 to 9600, 2 to 9400, 3 to 9250, 4 to 9150, 5 to 9100
        ),
        140 to mapOf(
            1 to 8300, 2 to 8300, 3 to 8300, 4 to 8300, 5 to 8300
        ),
        296 to mapOf(
            1 to 10000, 2 to 10000, 3 to 10000, 4 to 10000
        ),
        365 to mapOf(
            1 to 12200, 2 to 12000, 3 to 11850,
            4 to 11800, 5 to 11750
        ),
        485 to mapOf(
            1 to 7000, 2 to 6950, 3 to 6750, 4 to 6600, 5 to 6450
        ),
        954 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 8000
        ),
        998 to mapOf(
            1 to 8000, 2 to 7900, 3 to 7650, 4 to 7400
        ),
        1040 to mapOf(
            1 to 7500, 2 to 7350, 3 to 7250, 4 to 7100, 5 to 6950
        ),
        1067 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 7850
        ),
        1425 to mapOf(
            1 to 7500, 2 to 7200, 3 to 7050, 4 to 6850, 5 to 6900
        ),
        1470 to mapOf(
            1 to 7500, 2 to 7350, 3 to 7250, 4 to 7200, 5 to 7150
        ),
        1563 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 7950, 5 to 7850
        ),
        1646 to mapOf(
            1 to 6300, 2 to 6300, 3 to 6250, 4 to 6250, 5 to 6250
        ),
        1797 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7350, 4 to 7250, 5 to 7200
        ),
        1902 to mapOf(
            1 to 8900, 2 to 8800, 3 to 8700, 4 to 8700, 5 to 8650
        ),
        1904 to mapOf(
            1 to 9000, 2 to 8900, 3 to 8750, 4 to 8700, 5 to 8700
        ),
        1905 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 7000, 5 to 7000
        ),
        1965 to mapOf(
            1 to 6000, 2 to 5500, 3 to 5450,
            4 to 5600, 5 to 5300
        ),
        1984 to mapOf(
            1 to 7950, 2 to 7750, 3 to 7750, 4 to 7750, 5 to 7750
        ),
        2080 to mapOf(
            1 to 10100, 2 to 9850, 3 to 9650, 4 to 9700, 5 to 9700
        ),
        2101 to mapOf(
            1 to 10500, 2 to 10500, 3 to 10500, 4 to 10500, 5 to 10500
        ),
        2112 to mapOf(
            1 to 8950, 2 to 8850, 3 to 8750,
            4 to 8650, 5 to 8600, 6 to 8600
        ),
        2113 to mapOf(
            1 to 8500, 2 to 8400, 3 to 8250, 4 to 8200, 5 to 8150
        ),
        2118 to mapOf(
            1 to 9000, 2 to 9000, 3 to 9000, 4 to 9000, 5 to 9000, 6 to 9000, 7 to 9000
        ),
        2127 to mapOf(
            1 to 5950, 2 to 5900, 3 to 5850,
            4 to 5750
        ),
        2131 to mapOf(
            1 to 7250, 2 to 7200, 3 to 7100, 4 to 7100, 5 to 7050
        ),
        2134 to mapOf(
            1 to 7100, 2 to 7100, 3 to 7000, 4 to 6900, 5 to 6900, 6 to 6850
        ),
        2135 to mapOf(
            1 to 9300, 2 to 9150, 3 to 9100, 4 to 9100, 5 to 9050
        ),
        2143 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8350, 4 to 8350, 5 to 8300
        ),
        2157 to mapOf(
            1 to 7350, 2 to 7250, 3 to 7250, 4 to 7250, 5 to 7200
        ),
        2158 to mapOf(
            1 to 9300, 2 to 9300, 3 to 9200, 4 to 9200, 5 to 9200
        ),
        2159 to mapOf(
            1 to 7650, 2 to 7650, 3 to 7550, 4 to 7550, 5 to 7500
        ),
        2160 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8500, 4 to 8500, 5 to 8500
        ),
        2161 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 7000, 5 to 6950
        ),
        2163 to mapOf(
            1 to 8000, 2 to 7950, 3 to 7800, 4 to 7700, 5 to 7650
        ),
        2164 to mapOf(
            1 to 7250, 2 to 7100, 3 to 7000, 4 to 6900, 5 to 6750
        ),
        2166 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7500, 4 to 7500, 5 to 7500
        ),
        2177 to mapOf(
            1 to 8500, 2 to 8450, 3 to 8350, 4 to 8300, 5 to 8300
        ),
        2179 to mapOf(
            1 to 7100, 2 to 7100, 3 to 7000, 4 to 6900, 5 to 6900, 6 to 6850
        ),
        2180 to mapOf(
            1 to 9300, 2 to 9150, 3 to 9100, 4 to 9100, 5 to 9050
        ),
        2181 to mapOf(
            1 to 9000, 2 to 9000, 3 to 9000, 4 to 9000, 5 to 9000, 6 to 9000, 7 to 9000
        ),
        2182 to mapOf(
            1 to 7800, 2 to 7800, 3 to 7800, 4 to 7800, 5 to 7800
        ),
        2183 to mapOf(
            1 to 6650, 2 to 6600, 3 to 6600, 4 to 6600, 5 to 6600
        ),
        2184 to mapOf(
            1 to 6850, 2 to 6900, 3 to 6800, 4 to 6750, 5 to 6750
        ),
        2185 to mapOf(
            1 to 7600, 2 to 7600, 3 to 7550, 4 to 7550, 5 to 7550
        ),
        2186 to mapOf(
            1 to 8300, 2 to 8100, 3 to 8000, 4 to 8050, 5 to 8050
        ),
        2187 to mapOf(
            1 to 10100, 2 to 9850, 3 to 9650, 4 to 9700, 5 to 9700
        ),
        2188 to mapOf(
            1 to 7500, 2 to 7300, 3 to 7200,
            4 to 7150, 5 to 7150, 6 to 7100
        ),
        2190 to mapOf(
            1 to 9250, 2 to 9100, 3 to 9000,
            4 to 8800, 5 to 8800, 6 to 8750
        ),
        2192 to mapOf(
            1 to 6750, 2 to 6800, 3 to 6750, 4 to 6750, 5 to 6750, 6 to 6700
        ),
        3183 to mapOf(
            1 to 8500, 2 to 8400, 3 to 8250, 4 to 8200, 5 to 8150
        ),
        3185 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8500, 4 to 8500, 5 to 8500
        ),
        3188 to mapOf(
            1 to 10000, 2 to 10000, 3 to 9900, 4 to 9750,
            5 to 9700, 6 to 9650
        ),
        3192 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7450, 4 to 7400, 5 to 7300
        ),
        3218 to mapOf(
            1 to 6900, 2 to 6750, 3 to 6650, 4 to 6650, 5 to 6600
        ),
        3221 to mapOf(
            1 to 6900, 2 to 6750, 3 to 6650, 4 to 6650, 5 to 6600
        ),
        3223 to mapOf(
            1 to 6750, 2 to 6650, 3 to 6600, 4 to 6650, 5 to 6600
        ),
        3224 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7350, 4 to 7250, 5 to 7200
        ),
        3228 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7500, 4 to 7450, 5 to 7400
        ),
        3231 to mapOf(
            1 to 8000, 2 to 7900, 3 to 7800, 4 to 7700, 5 to 7650
        ),
        3235 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 8000, 5 to 8000
        ),
        3237 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8450, 4 to 8400, 5 to 8350
        ),
        3238 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 7950, 5 to 7900
        ),
        3245 to mapOf(
            1 to 7150, 2 to 6800, 3 to 6650,
            4 to 6500, 5 to 6500, 6 to 6500
        ),
        3246 to mapOf(
            1 to 6600, 2 to 6500, 3 to 6400,
            4 to 6300, 5 to 6300, 6 to 6250
        ),
        3247 to mapOf(
            1 to 6800, 2 to 6650, 3 to 6550, 4 to 6500, 5 to 6400
        ),
        3248 to mapOf(
            1 to 9250, 2 to 9100, 3 to 9000,
            4 to 8900, 5 to 8850, 6 to 8800
        ),
        3249 to mapOf(
            1 to 6700, 2 to 6700, 3 to 6650, 4 to 6600, 5 to 6600
        ),
        3251 to mapOf(
            1 to 8000, 2 to 8000, 3 to 7850, 4 to 7750, 5 to 7600
        ),
        3252 to mapOf(
            1 to 7000, 2 to 6900, 3 to 6850, 4 to 6800, 5 to 6750, 6 to 6700
        ),
        3253 to mapOf(
            1 to 8750, 2 to 8700, 3 to 8700, 4 to 8650, 5 to 8600, 6 to 8600
        ),
        3254 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7450, 4 to 7400, 5 to 7400, 6 to 7350
        ),
        3256 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7500, 4 to 7500, 5 to 7500
        ),
        3257 to mapOf(
            1 to 8200, 2 to 8000, 3 to 7950, 4 to 7900, 5 to 7850, 6 to 7800
        ),
        3258 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7500, 4 to 7500
        ),
        3259 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7450, 4 to 7450, 5 to 7450
        ),
        3260 to mapOf(
            1 to 7000, 2 to 6900, 3 to 6800, 4 to 6750, 5 to 6650
        ),
        3261 to mapOf(
            1 to 7800, 2 to 7750, 3 to 7700, 4 to 7650, 5 to 7600
        ),
        3262 to mapOf(
            1 to 7950, 2 to 7800, 3 to 7750, 4 to 7750, 5 to 7700
        ),
        3263 to mapOf(
            1 to 9200, 2 to 9200, 3 to 9200, 4 to 9200, 5 to 9150, 6 to 9150
        ),
        3298 to mapOf(
            1 to 7000, 2 to 6950, 3 to 6900, 4 to 6850, 5 to 6850
        ),
        3305 to mapOf(
            1 to 8850, 2 to 8700, 3 to 8650, 4 to 8600, 5 to 8600, 6 to 8600
        ),
        3310 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 8000, 5 to 8000
        ),
        3311 to mapOf(
            1 to 9000, 2 to 9000, 3 to 8850, 4 to 8750, 5 to 8750
        ),
        3312 to mapOf(
            1 to 8350, 2 to 8350, 3 to 8050, 4 to 8200, 5 to 8200
        ),
        3313 to mapOf(
            1 to 8000, 2 to 8000, 3 to 8000, 4 to 8000, 5 to 8000, 6 to 8000
        ),
        3314 to mapOf(
            1 to 8400, 2 to 8250, 3 to 8150, 4 to 8050, 5 to 8200, 6 to 8100
        ),
        3315 to mapOf(
            1 to 8600, 2 to 8450, 3 to 8400, 4 to 8300, 5 to 8600
        ),
        3333 to mapOf(
            1 to 6500, 2 to 6450, 3 to 6250, 4 to 6200, 5 to 6200
        ),
        3334 to mapOf(
            1 to 5500, 2 to 5500, 3 to 5450, 4 to 5300, 5 to 4950
        ),
        3335 to mapOf(
            1 to 8600, 2 to 8450, 3 to 8400, 4 to 8300, 5 to 8600
        ),
        3340 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7500, 4 to 7500, 5 to 7400
        ),
        3352 to mapOf(
            1 to 7500, 2 to 7250, 3 to 7150, 4 to 7100, 5 to 7100
        ),
        3373 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8500, 4 to 8500
        ),
        3394 to mapOf(
            1 to 7500, 2 to 7450, 3 to 7300, 4 to 7250, 5 to 7250
        ),
        3399 to mapOf(
            1 to 6450, 2 to 6200, 3 to 6250, 4 to 6200, 5 to 6200
        ),
        3405 to mapOf(
            1 to 8500, 2 to 8450, 3 to 8300, 4 to 8300, 5 to 8250
        ),
        3419 to mapOf(
            1 to 9350, 2 to 9250, 3 to 9200, 4 to 9150, 5 to 9150
        ),
        3436 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 7000, 5 to 7000
        ),
        3450 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 7000, 5 to 7000
        ),
        3474 to mapOf(
            1 to 7300, 2 to 7350, 3 to 7250, 4 to 7200, 5 to 7150
        ),
        3477 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8400, 4 to 8250, 5 to 8100
        ),
        3480 to mapOf(
            1 to 7100, 2 to 7000, 3 to 6900, 4 to 6850, 5 to 6750
        ),
        3187 to mapOf(
            1 to 8950, 2 to 8850, 3 to 8750,
            4 to 8650, 5 to 8600, 6 to 8600
        ),
        3493 to mapOf(
            1 to 7800, 2 to 7800, 3 to 7800, 4 to 7800
        ),
        3499 to mapOf(
            1 to 8450, 2 to 8350, 3 to 8300, 4 to 8300, 5 to 8300, 6 to 8250
        ),
        3501 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 7000, 5 to 6950
        ),
        3502 to mapOf(
            1 to 7000, 2 to 7000, 3 to 7000, 4 to 6900, 5 to 6950
        ),
        3503 to mapOf(
            1 to 9350, 2 to 9250, 3 to 9200, 4 to 9150, 5 to 9150
        ),
        3508 to mapOf(
            1 to 10500, 2 to 10500, 3 to 10500, 4 to 10500, 5 to 10500, 6 to 10500
        ),
        3515 to mapOf(
            1 to 8450, 2 to 8350, 3 to 8300, 4 to 8300, 5 to 8300, 6 to 8250
        ),
        3531 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7350, 4 to 7250, 5 to 7200
        ),
        3537 to mapOf(
            1 to 7500, 2 to 7500, 3 to 7400, 4 to 7400, 5 to 7400
        ),
        3544 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8400, 4 to 8250, 5 to 8300, 6 to 8350, 7 to 8250
        ),
        3588 to mapOf(
            1 to 7700, 2 to 7550, 3 to 7400,
            4 to 7300, 5 to 7200
        ),
        3590 to mapOf(
            1 to 7300, 2 to 7300, 3 to 7250, 4 to 7250, 5 to 7200
        ),
        3600 to mapOf(
            1 to 9400, 2 to 9400, 3 to 9350, 4 to 9300, 5 to 9300
        ),
        3604 to mapOf(
            1 to 8300, 2 to 8250, 3 to 8200, 4 to 8100, 5 to 8050, 6 to 8000
        ),
        3605 to mapOf(
            1 to 7700, 2 to 7700, 3 to 7700, 4 to 7600, 5 to 7600, 6 to 7600
        ),
        3606 to mapOf(
            1 to 8500, 2 to 8500, 3 to 8500, 4 to 8500, 5 to 8450, 6 to 8400
        ),
        3607 to mapOf(
            1 to 8450, 2 to 8400, 3 to 8350, 4 to 8300, 5 to 8300, 6 to 8300
        )
    )
    
    /**
     * GR3 cars awaiting shift data
     */
    val pendingGr3ShiftRpms: Map<Int, Map<Int, Int>> = mapOf(
        3543 to mapOf()
    )
    
    /**
     * GR1 cars awaiting shift data
     */
    val pendingGr1ShiftRpms: Map<Int, Map<Int, Int>> = mapOf(
        3417 to mapOf()
    )
    
    /**
     * GR2 cars awaiting shift data
     */
    val pendingGr2ShiftRpms: Map<Int, Map<Int, Int>> = mapOf()
    
    /**
     * GR4 cars awaiting shift data
     */
    val pendingGr4ShiftRpms: Map<Int, Map<Int, Int>> = mapOf(
        1746 to mapOf(),
        2178 to mapOf()
    )

    /**
     * Maps car IDs to their trigger RPM values for early trigger at the default percentage
     * Derived from optimalShiftRpms on first access
     */
    val shiftTriggerRpms: Map<Int, Map<Int, Int>> by lazy { calculateTriggerRpms(DEFAULT_EARLY_TRIGGER_PERCENTAGE) }

    /**
     * Calculates trigger RPM values for early shift notifications based on a percentage offset
     * For example, a 5% early trigger means 95% of the optimal shift point
     *
     * @param percentage Percentage to offset shift point (0.05 = 5% early), clamped to 0.001..0.1
     * @return Map of car IDs to gear numbers to trigger RPM values
     */
    fun calculateTriggerRpms(percentage: Float = DEFAULT_EARLY_TRIGGER_PERCENTAGE): Map<Int, Map<Int, Int>> {
        // Ensure percentage is reasonable
        val basePercentage = percentage.coerceIn(0.001f, 0.1f) // Between 0.1% and 10%
        
        // mapValues keeps every car ID and gear number as a key and replaces only the RPM values,
        // so the result has the same shape and gear set as optimalShiftRpms. A car with four gears
        // (such as 296) still has four trigger entries, and a car with seven (such as 2118) has
        // seven. Cars that exist only in the pending maps are never visited here. Each call builds
        // a complete new nested map covering every car, whichever percentage is given.
        return optimalShiftRpms.mapValues { (_, gearMap) ->
            gearMap.mapValues { (gear, rpm) ->
                // Calculate gear-specific early percentages
                // Lower gears use the base percentage, higher gears use smaller percentages
                val gearPercentage = when {
                    // Gears 1 to 3 take the clamped base percentage unchanged. With the default
                    // 0.02, car 3348's first gear at 9500 gets factor 0.98 and a trigger of 9310.
                    // A caller passing 0.5 is clamped to 0.1, so the same gear would trigger at
                    // 8550.
                    gear in 1..3 -> basePercentage          // Gears 1-3: full percentage
                    // Fourth gear subtracts half a percentage point and is floored at 0.001, so
                    // the offset stays positive whatever the base. With the default, 0.02 becomes
                    // 0.015 and car 116's 8000 gives 7880. At the lowest base of 0.001 the
                    // subtraction goes negative (-0.004) and the floor lifts it back to 0.001.
                    // Every other gear present in the table (5, 6 and 7) falls to the branch
                    // below. It subtracts a full point with the same floor, so with a base of 0.01
                    // it becomes 0.0 and is raised to 0.001. With the default, car 3348's fifth
                    // gear at 9100 gets factor 0.99 and a trigger of 9009.
                    gear == 4 -> (basePercentage - 0.005f).coerceAtLeast(0.001f)  // 4th gear: 0.5% less
                    else -> (basePercentage - 0.01f).coerceAtLeast(0.001f)         // Other gears: 1% less
                }

                // Apply the gear-specific percentage to calculate the trigger RPM
                // e.g., if gearPercentage = 0.01 (1%), then the factor = 1.0 - 0.01 = 0.99
                val factor = (1.0f - gearPercentage)
                (rpm * factor).roundToInt()
            }
        }
    }
    
    /**
     * Gets the trigger RPM for a specific car and gear
     * Returns a slightly early RPM value so the shift notification occurs before
     * the actual optimal shift point
     *
     * @param carId Car identifier
     * @param gear Gear number
     * @param percentage Optional custom percentage for early trigger (default: DEFAULT_EARLY_TRIGGER_PERCENTAGE = 2% early)
     * @return Trigger RPM or null if car/gear doesn't exist in database
     */
    fun getTriggerRpmForCarAndGear(carId: Int, gear: Int, percentage: Float = DEFAULT_EARLY_TRIGGER_PERCENTAGE): Int? {
        // If percentage is the default, use the cached trigger values
        // Otherwise calculate on demand with the specified percentage
        val triggerMap = if (percentage == DEFAULT_EARLY_TRIGGER_PERCENTAGE) {
            // The first read of shiftTriggerRpms runs calculateTriggerRpms once with the default
            // percentage, through Kotlin's lazy delegate, and later calls reuse that map without
            // recomputing. This branch is taken only when the Float compares exactly equal to
            // 0.02f. That holds for an omitted argument and for a literal 0.02f, but any other
            // value, even one very close to it, takes the recomputing branch. The result is the
            // same map that callers of shiftTriggerRpms see.
            shiftTriggerRpms[carId]
        } else {
            // Any non-default percentage rebuilds trigger values for every car in the table just
            // to read one car's entry, so the cost of each such call grows with the table size.
            // The percentage passes through the same clamp and gear bands as the cached path. For
            // example, 0.3 behaves exactly like 0.1, and 0.0 behaves like 0.001. Because the clamp
            // keeps every gear's offset at or above 0.001, the factor stays below 1.0. With a
            // positive optimal RPM, the returned trigger is therefore never above the optimal
            // value from which it was derived.
            calculateTriggerRpms(percentage)[carId]
        }
        
        // The result is null in two cases: when the car ID has no entry in optimalShiftRpms, as
        // with pending IDs like 3543 or 1746, and when the gear is missing from that car's map.
        // Gear 0, negative gears and gear 5 on a four-gear car such as 998 all give null, not a
        // default or clamped value. Callers must handle null before comparing against live RPM.
        return triggerMap?.get(gear)
    }
}
