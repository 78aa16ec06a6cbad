/*
 * Switches the dashboard to row layout by saving DashboardLayoutMode.ROWS through SettingsManager,
 * taking no input.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveSettingsFromTelemetryViewRowsDashboardLayout() {
    SettingsManager.saveDashboardLayoutMode(
        DashboardLayoutMode.ROWS
    )
}
