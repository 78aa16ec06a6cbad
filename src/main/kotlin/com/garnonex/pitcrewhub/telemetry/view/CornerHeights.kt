package com.garnonex.pitcrewhub.telemetry.view

/**
 * Interpolates a road-surface height anywhere on the car footprint
 * (x ∈ [-0.9, 0.9] lateral, z ∈ [-1.3, 1.3] longitudinal) from the four
 * wheel-contact heights: bilinear across the axles, with the +z (front) side
 * resolved by `fl`/`fr`.
 */
internal class CornerHeights(
    val fl: Float,
    val fr: Float,
    val rl: Float,
    val rr: Float
) {
    /**
     * At (0, 0) this returns the mean of all four heights. Points outside the footprint are
     * linearly extrapolated.
     */
    fun at(x: Float, z: Float): Float {
        val u = ((x + 0.9f) / 1.8f)
        val v = ((z + 1.3f) / 2.6f)
        val rearAtX = rl + (rr - rl) * u
        val frontAtX = fl + (fr - fl) * u
        return rearAtX + (frontAtX - rearAtX) * v
    }
}
