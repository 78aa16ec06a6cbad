/*
 * Sorts a stint shift into one of three kinds, each with a display label.
 */
package com.garnonex.pitcrewhub.telemetry.engine

enum class StintShiftType(val label: String) {
    SAVING_FUEL("Short Shift"),
    POWER_BAND("Power Band"),
    WASTING_FUEL("Over-Rev")
}
