package com.garnonex.pitcrewhub.telemetry.view

/** Per-corner split estimate. */
data class CornerOpportunitySplit(
    val turnLabel: String,
    val splitDeltaMs: Int?,
    val minApexSpeedKmh: Float,
    val apexSpeedDeltaKmh: Float?,
    val brakePointOffsetMeters: Float?,
    val primaryReason: String,
    val quality: CoachQuality
)
