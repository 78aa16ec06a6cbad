/*
 * Groups telemetry cards by how much they depend on a reference lap, giving each group its heading
 * text, optional badge text and accent color for display.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.ui.graphics.Color

/**
 * The badgeLabel is nullable; only GENERIC_TELEMETRY leaves it null, so display code must handle a
 * missing badge.
 */
enum class TelemetryCardCategory(
    val title: String,
    val shortLabel: String,
    val subtitle: String,
    val badgeLabel: String?,
    val accentColor: Color
) {
    GENERIC_TELEMETRY(
        title = "Live Telemetry Cards",
        shortLabel = "Live Telemetry",
        subtitle = "Real-time vehicle gauges, pedal inputs, tires, physics, fuel, and session stats — work anytime without a reference lap.",
        badgeLabel = null,
        accentColor = Color(0xFF38BDF8)
    ),
    REFERENCE_ENHANCED(
        title = "Standalone + Reference Lap Enhanced",
        shortLabel = "Standalone + Ref",
        subtitle = "Work standalone right away (like Track Map), and automatically unlock extra overlays, corner target speeds, or split benchmarks when a Reference Lap is set.",
        badgeLabel = "STANDALONE + REF",
        accentColor = Color(0xFF10B981)
    ),
    /**
     * Accent colors are packed ARGB values with full alpha, given by the 0xFF prefix.
     */
    REFERENCE_REQUIRED(
        title = "Reference Lap & Pace Delta Cards",
        shortLabel = "Needs Reference",
        subtitle = "Only make sense when comparing live pace against a selected Reference Lap or active Stint / Time Trial benchmark.",
        badgeLabel = "NEEDS REFERENCE",
        accentColor = Color(0xFFF59E0B)
    )
}
