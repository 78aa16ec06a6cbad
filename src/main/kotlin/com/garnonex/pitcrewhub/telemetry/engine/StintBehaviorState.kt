package com.garnonex.pitcrewhub.telemetry.engine

/**
 * StintFuelShiftTracker.computeStats picks one of these, checking time trial first, then shift
 * count, then fuel confirmation.
 */
enum class StintBehaviorState(val label: String) {
    /** Not enough shifts recorded yet to calculate behavior */
    CALCULATING("ANALYZING SHIFTS..."),
    /** Driver is frequently upshifting below the target shift RPM tolerance */
    SAVING_FUEL("SAVING FUEL (ECO)"),
    /** Driver is mostly shifting within the target RPM tolerance */
    ON_POWER_BAND("ON POWER BAND"),
    /** Driver is frequently shifting above the target RPM tolerance */
    WASTING_FUEL("WASTING FUEL"),
    /** Fuel is not being consumed in this stint (or it is a time trial). */
    UNLIMITED_FUEL("UNLIMITED FUEL")
}
