/*
 * Pairs each telemetry rate with its value in hertz and a label; the 30Hz label names it the
 * default.
 */
package com.garnonex.pitcrewhub

/**
 * Represents the available telemetry frequencies.
 */
enum class TelemetryFrequency(val hz: Int, val description: String) {
    HZ60(60, "60Hz (Highest fidelity)"),
    HZ30(30, "30Hz (Default, Balanced performance)"),
    HZ20(20, "20Hz (Low power mode)"),
    HZ10(10, "10Hz (Minimal memory & network)")
}
