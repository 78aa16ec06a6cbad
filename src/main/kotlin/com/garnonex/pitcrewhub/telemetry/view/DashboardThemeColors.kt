package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens used by a dashboard theme.
 */
data class DashboardThemeColors(
    // ── Structural ────────────────────────────────────────────────────────────
    val cardBackground:      Color,
    val dashboardBackground: Color,
    val cardBorder:          Color,
    val headerBackground:    Color,

    // ── Text ─────────────────────────────────────────────────────────────────
    val titleColor:       Color,
    val unitTextColor:    Color,
    val primaryTextColor: Color,

    // ── Accent ───────────────────────────────────────────────────────────────
    val accentColor: Color,

    // ── Inner surfaces ───────────────────────────────────────────────────────
    val innerSurface: Color,
    val innerBorder:  Color,

    // ── Icons ────────────────────────────────────────────────────────────────
    val iconTint: Color,

    // ── Mode flag ────────────────────────────────────────────────────────────
    val isStreamMode: Boolean = false,
)
