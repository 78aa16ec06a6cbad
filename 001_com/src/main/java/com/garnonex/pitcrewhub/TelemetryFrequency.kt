/*
 * Lists the selectable telemetry rates, each with its value in hertz and a display label.
 */
package com.garnonex.pitcrewhub

enum class TelemetryFrequency(val hz: Int, val description: String) {
    HZ60(60, "60Hz (Highest fidelity)"),
    HZ30(30, "30Hz (Default, Balanced performance)"),
    HZ20(20, "20Hz (Low power mode)"),
    HZ10(10, "10Hz (Minimal memory & network)")
}
