/*
 * Holds a point already in screen coordinates with its driving state; isBreak defaults to false.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class ProjectedTrackPoint(
    val screenX: Float,
    val screenY: Float,
    val state: DrivingState,
    val isBreak: Boolean = false
)
