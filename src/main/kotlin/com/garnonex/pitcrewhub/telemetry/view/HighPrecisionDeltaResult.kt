/*
 * Mutable holder for a delta in milliseconds and the matched trace index.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class HighPrecisionDeltaResult(
    var deltaMs: Double = 0.0,
    var matchedIndex: Int = -1
)
