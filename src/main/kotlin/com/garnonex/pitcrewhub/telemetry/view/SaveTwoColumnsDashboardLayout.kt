/*
 * Switches the dashboard to two columns by saving DashboardLayoutMode.TWO_COLUMNS through
 * SettingsManager, taking no input.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveSettingsFromTelemetryViewTwoColumnsDashboardLayout() {
    SettingsManager.saveDashboardLayoutMode(
        DashboardLayoutMode.TWO_COLUMNS
    )
}
