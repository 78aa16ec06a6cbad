package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

/**
 * Tyre temperature bands in °C: cold under 60, warming under 75, in the window up to 95 (the
 * radio's overheating threshold), hot up to 105, overheating above.
 */
fun getTireTextColor(temp: Float): Color = when {
    temp < 60f -> Color(0xFF60A5FA)
    temp < 75f -> Color(0xFF22D3EE)
    temp <= 95f -> Color(0xFF34D399)
    temp <= 105f -> Color(0xFFFBBF24)
    else -> Color(0xFFEF4444)
}

/** The tyre's fill: the band colour of [getTireTextColor], dimmed so white text stays readable. */
fun getTireColor(temp: Float): Color = getTireTextColor(temp).copy(alpha = 0.35f)
