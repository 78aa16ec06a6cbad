/*
 * Bundles one brake zone's telemetry for display: brake and steering curves, speeds, deceleration,
 * scores, coaching text and a CoachQuality rating.
 */
package com.garnonex.pitcrewhub.telemetry.view

/**
 * Only the reference brake curve and the corner split delta are nullable, so either can be absent.
 */
data class BrakeZoneSummary(
    val rawBrakeCurve: FloatArray,
    val effectiveBrakeCurve: FloatArray,
    val steeringOverlapCurve: FloatArray,
    val referenceBrakeCurve: FloatArray?,
    val entrySpeedKmh: Float,
    val minApexSpeedKmh: Float,
    val peakDecelG: Float,
    val bleedSmoothnessScore: Int,
    val trailOverlapPercent: Int,
    val coastTimeMs: Int,
    val avgAbsCutPercent: Int,
    val cornerSplitDeltaMs: Int?,
    val zoneLabel: String,
    val coachCallout: String,
    val executionQuality: CoachQuality,
)
