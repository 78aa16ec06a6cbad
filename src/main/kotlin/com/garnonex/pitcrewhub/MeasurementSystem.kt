/*
 * Enumerates the two measurement systems, metric and imperial, as constants.
 */
package com.garnonex.pitcrewhub

enum class MeasurementSystem {
    METRIC,
    IMPERIAL
}
