/*
 * Persists ROWS as the dashboard layout mode through SettingsManager; it takes no input.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveRowsDashboardLayoutMode() {
    SettingsManager.saveDashboardLayoutMode(DashboardLayoutMode.ROWS)
}
