/*
 * Maps a dashboard card theme to the full palette the dashboard draws with, and exposes
 * composition locals that carry that palette and two boolean flags down the Compose tree. Stream
 * mode overrides any theme with one fixed black-and-white palette; otherwise the theme constant
 * picks its own branch. A reader outside any provider of LocalDashboardColors gets the Midnight
 * Slate palette with stream mode off. The JvmName pins the generated Java class to
 * TelemetryThemeKt; without it the default would be TelemetryThemeKtKt.
 */
@file:JvmName("TelemetryThemeKt")

package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * This value is used only when no provider supplies one, and compositionLocalOf makes readers
 * recompose when a provided palette changes.
 */
val LocalDashboardColors = compositionLocalOf { resolveDashboardThemeColors(DashboardCardTheme.MIDNIGHT_SLATE, false) }

/**
 * Builds a new palette on every call. isStreamMode is checked first and beats the theme, so
 * (RACING_AMBER, true) and (APEX_GREEN, true) return equal palettes.
 */
fun resolveDashboardThemeColors(theme: DashboardCardTheme, isStreamMode: Boolean): DashboardThemeColors {
    // Only this palette sets resetToDefaultFill to true; the theme branches leave it unset, so the
    // DashboardThemeColors constructor default applies there.
    if (isStreamMode) {
        return DashboardThemeColors(
            cardBackground = Color.Black,
            cardBorder = Color.Black,
            dragHandleColor = Color(0x55FFFFFF),
            actionButtonBackground = Color.Black,
            resizeHandleForeground = Color.White,
            resizeHandleBackground = Color(0xFFCBD5E1),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFF00E5FF),
            tileBackground = Color.Black,
            tileBorder = Color(0x66FFFFFF),
            dropdownMenuAccent = Color.White,
            resetToDefaultFill = true
        )
    }

    // The when is used as an expression, so it must cover every DashboardCardTheme constant; a new
    // constant won't compile until it gets a branch here.
    return when (theme) {
        // Every branch, including stream mode, sets customizeButtonBackground to White, and only
        // customizeButtonText varies. Here copy(alpha = 0.7f) makes the action button 70% opaque
        // over the card.
        DashboardCardTheme.MIDNIGHT_SLATE -> DashboardThemeColors(
            cardBackground = Color(0xFF1E293B),
            cardBorder = Color(0xFF0B0F19),
            dragHandleColor = Color(0x22FFFFFF),
            actionButtonBackground = Color(0xFF131B2E).copy(alpha = 0.7f),
            resizeHandleForeground = Color(0xFFE2E8F0),
            resizeHandleBackground = Color(0xFF94A3B8),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFF38BDF8),
            tileBackground = Color(0xFF0F172A),
            tileBorder = Color(0xFF334155),
            dropdownMenuAccent = Color(0xFF94A3B8)
        )
        // This is the one theme branch with no copy(alpha) call, so every color in it is used as
        // written.
        DashboardCardTheme.CARBON_DARK -> DashboardThemeColors(
            cardBackground = Color(0xFF18181B),
            cardBorder = Color(0xFF09090B),
            dragHandleColor = Color(0x33A1A1AA),
            actionButtonBackground = Color(0xFF27272A),
            resizeHandleForeground = Color(0xFFF4F4F5),
            resizeHandleBackground = Color(0xFFA1A1AA),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFFE4E4E7),
            tileBackground = Color(0xFF27272A),
            tileBorder = Color(0xFF3F3F46),
            dropdownMenuAccent = Color(0xFFA1A1AA)
        )
        // From here on, the 0.7 alpha moves to resizeHandleBackground. In these four themes, as in
        // Carbon Dark, tileBackground reuses the actionButtonBackground color.
        DashboardCardTheme.ELECTRIC_CYBER -> DashboardThemeColors(
            cardBackground = Color(0xFF0B132B),
            cardBorder = Color(0xFF040814),
            dragHandleColor = Color(0x4400E5FF),
            actionButtonBackground = Color(0xFF1C2541),
            resizeHandleForeground = Color(0xFF7DD3FC),
            resizeHandleBackground = Color(0xFF38BDF8).copy(alpha = 0.7f),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFF00E5FF),
            tileBackground = Color(0xFF1C2541),
            tileBorder = Color(0xFF0284C7),
            dropdownMenuAccent = Color(0xFF38BDF8)
        )
        DashboardCardTheme.RACING_AMBER -> DashboardThemeColors(
            cardBackground = Color(0xFF1C1917),
            cardBorder = Color(0xFF0C0A09),
            dragHandleColor = Color(0x44F59E0B),
            actionButtonBackground = Color(0xFF292524),
            resizeHandleForeground = Color(0xFFFDE68A),
            resizeHandleBackground = Color(0xFFFBBF24).copy(alpha = 0.7f),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFFF59E0B),
            tileBackground = Color(0xFF292524),
            tileBorder = Color(0xFF78350F),
            dropdownMenuAccent = Color(0xFFFBBF24)
        )
        DashboardCardTheme.APEX_GREEN -> DashboardThemeColors(
            cardBackground = Color(0xFF062118),
            cardBorder = Color(0xFF02100C),
            dragHandleColor = Color(0x4410B981),
            actionButtonBackground = Color(0xFF0B3326),
            resizeHandleForeground = Color(0xFF6EE7B7),
            resizeHandleBackground = Color(0xFF34D399).copy(alpha = 0.7f),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFF10B981),
            tileBackground = Color(0xFF0B3326),
            tileBorder = Color(0xFF047857),
            dropdownMenuAccent = Color(0xFF34D399)
        )
        DashboardCardTheme.CRIMSON_ROSSO -> DashboardThemeColors(
            cardBackground = Color(0xFF200B0E),
            cardBorder = Color(0xFF0E0405),
            dragHandleColor = Color(0x44EF4444),
            actionButtonBackground = Color(0xFF350F14),
            resizeHandleForeground = Color(0xFFFCA5A5),
            resizeHandleBackground = Color(0xFFF87171).copy(alpha = 0.7f),
            customizeButtonBackground = Color.White,
            customizeButtonText = Color(0xFFEF4444),
            tileBackground = Color(0xFF350F14),
            tileBorder = Color(0xFF991B1B),
            dropdownMenuAccent = Color(0xFFF87171)
        )
    }
}

/**
 * This boolean local is false unless a provider supplies true, and no code in this file reads it.
 */
val LocalPureBlackBackground = compositionLocalOf { false }

/**
 * This boolean local is false unless a provider supplies true.
 */
val LocalUncMode = compositionLocalOf { false }
