package com.garnonex.pitcrewhub.telemetry.view.compare

/**
 * Comparison of two laps over one segment: braking, apex speed, coasting and throttle pickup,
 * plus the derived coaching texts.
 */
internal data class GapSegmentAnalysis(
    val segmentIndex: Int,
    val range: IntRange,
    val timeLossSec: Float,
    val distanceGainMeters: Float,
    val lap1Braked: Boolean,
    val lap2Braked: Boolean,
    val brakeDiffMeters: Float,
    val brakeDiffSec: Float,
    val lap1BrakePeakPct: Float,
    val lap2BrakePeakPct: Float,
    val lap1ApexSpeed: Float,
    val lap2ApexSpeed: Float,
    val apexSpeedDelta: Float,
    val lap1CoastDurationSec: Float,
    val lap2CoastDurationSec: Float,
    val coastDiffSec: Float,
    val lap1ThrottlePickupSec: Float?,
    val lap2ThrottlePickupSec: Float?,
    val throttlePickupDiffSec: Float?,
    val summaryTitle: String,
    val actionableAdvice: String,
    val brakingInsight: String,
    val apexInsight: String,
    val throttleCoastInsight: String,
    val keyImprovementPoints: List<String>
)
