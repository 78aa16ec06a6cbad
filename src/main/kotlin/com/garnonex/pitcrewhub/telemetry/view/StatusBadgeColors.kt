/*
 * Holds the four colors of a status badge: background, border, dot and text.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

data class StatusBadgeColors(
    val bg: Color,
    val border: Color,
    val dot: Color,
    val text: Color
)
