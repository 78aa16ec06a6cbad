/*
 * Four slip categories, declared from lockup through grip and neutral to wheelspin.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class WheelSlipZone {
    LOCKUP,
    OPTIMAL_GRIP,
    NEUTRAL,
    WHEELSPIN,
}
