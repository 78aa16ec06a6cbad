/*
 * Holds a track point in screen coordinates with its driving state, plus a break flag defaulting
 * to false.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class ProjectedTrackPoint(
    val screenX: Float,
    val screenY: Float,
    val state: DrivingState,
    val isBreak: Boolean = false
)
