package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens used by a dashboard theme.
 */
data class DashboardThemeColors(
    // ── Structural ────────────────────────────────────────────────────────────
    val cardBackground:      Color,
    val cardBorder:          Color,

    // ── Palette as resolveDashboardThemeColors sets it ───────────────────────
    val dragHandleColor: Color,
    val actionButtonBackground: Color,
    val resizeHandleForeground: Color,
    val resizeHandleBackground: Color,
    val customizeButtonBackground: Color,
    val customizeButtonText: Color,
    val tileBackground: Color,
    val tileBorder: Color,
    val dropdownMenuAccent: Color,
    val resetToDefaultFill: Boolean = false,

    val dashboardBackground: Color = cardBorder,
    val headerBackground:    Color = cardBackground,

    // ── Text ─────────────────────────────────────────────────────────────────
    val titleColor:       Color = Color.White,
    val unitTextColor:    Color = Color(0xFF94A3B8),
    val primaryTextColor: Color = Color.White,

    // ── Accent ───────────────────────────────────────────────────────────────
    val accentColor: Color = customizeButtonText,

    // ── Inner surfaces ───────────────────────────────────────────────────────
    val innerSurface: Color = tileBackground,
    val innerBorder:  Color = tileBorder,

    // ── Icons ────────────────────────────────────────────────────────────────
    val iconTint: Color = dropdownMenuAccent,

    // ── Mode flag ────────────────────────────────────────────────────────────
    val isStreamMode: Boolean = resetToDefaultFill,
)
