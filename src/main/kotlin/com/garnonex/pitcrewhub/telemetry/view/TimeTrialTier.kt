package com.garnonex.pitcrewhub.telemetry.view

/**
 * Ranks a time-trial result from GOLD down to NONE, and the ordinal follows this declaration
 * order.
 */
enum class TimeTrialTier {
    GOLD,
    SILVER,
    BRONZE,
    PARTICIPATING,
    NONE,
}
