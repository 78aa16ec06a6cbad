package com.garnonex.pitcrewhub.telemetry.view

/**
 * The dashboard card palettes (resolveDashboardThemeColors). Stored by name under
 * dashboard_card_theme; MIDNIGHT_SLATE is the default.
 */
enum class DashboardCardTheme {
    MIDNIGHT_SLATE,
    CARBON_DARK,
    ELECTRIC_CYBER,
    RACING_AMBER,
    APEX_GREEN,
    CRIMSON_ROSSO;

    val id: String get() = name

    companion object {
        fun fromName(name: String?): DashboardCardTheme = entries.firstOrNull { it.name == name } ?: MIDNIGHT_SLATE
    }
}
