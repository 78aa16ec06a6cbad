/*
 * Lists three driving phases: accelerating, braking and coasting.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class DrivingState {
    ACCELERATING,
    BRAKING,
    COASTING
}
