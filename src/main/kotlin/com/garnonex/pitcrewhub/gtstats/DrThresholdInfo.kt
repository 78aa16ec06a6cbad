package com.garnonex.pitcrewhub.gtstats

import androidx.compose.ui.graphics.Color

/**
 * Describes a DR tier's point requirement for display purposes.
 */
data class DrThresholdInfo(
    val tier: String,
    val points: Int,
    val color: Color
)
