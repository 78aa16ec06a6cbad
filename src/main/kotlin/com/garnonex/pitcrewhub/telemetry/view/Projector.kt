package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

/**
 * Project a 3D point with given yaw + tilt + perspective. Returns the
 * Canvas-space [Offset].
 */
internal class Projector(
    val yaw: Float, val tilt: Float, val scale: Float, val cx: Float, val cy: Float,
    val camDist: Float = 9f,
) {
    /**
     * Computed once per instance, so project() does no trigonometry.
     */
    private val cosA = cos(yaw); private val sinA = sin(yaw)
    private val cosT = cos(tilt); private val sinT = sin(tilt)

    fun project(x: Float, y: Float, z: Float): Offset {
        // Y-axis rotation
        val x1 = x * cosA + z * sinA
        val z1 = -x * sinA + z * cosA
        // X-axis rotation
        val y2 = y * cosT + z1 * sinT
        val z2 = -y * sinT + z1 * cosT
        // Perspective projection
        val persp = camDist / (camDist + z2)
        // Shift the vertical coordinate by 0.55 before scaling.
        return Offset(
            cx + x1 * persp * scale,
            cy - (y2 - 0.55f) * persp * scale
        )
    }
}
