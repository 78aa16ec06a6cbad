/*
 * Bundles a tier with the badge label, badge color and delta text shown for it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

data class TimeTrialTierClassification(
    val tier: TimeTrialTier,
    val badgeLabel: String,
    val badgeColor: Color,
    val deltaText: String
)
