/*
 * Corner phases, each carrying an uppercase display label.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class CornerPhase(val label: String) {
    STRAIGHT("STRAIGHT"),
    ENTRY("BRAKE ENTRY"),
    APEX("MID-CORNER"),
    EXIT("POWER EXIT")
}
