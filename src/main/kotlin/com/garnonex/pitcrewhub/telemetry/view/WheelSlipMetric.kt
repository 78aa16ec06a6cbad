/*
 * Holds a wheel's speed in km/h, slip percentage and slip zone.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class WheelSlipMetric(
    val wheelSpeedKmh: Float,
    val slipPercent: Float,
    val zone: WheelSlipZone,
)
