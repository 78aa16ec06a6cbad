/*
 * Metrics that formatCornerMetricsText can show, each with a display label.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class CornerMapMetric(val label: String) {
    SPEED("Speed"),
    STEER("Steer°"),
    GEAR("Gear")
}
