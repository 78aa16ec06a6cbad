/*
 * Stores the three-column dashboard layout mode as the saved setting through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveThreeColumnsLayoutMode() {
    SettingsManager.saveDashboardLayoutMode(DashboardLayoutMode.THREE_COLUMNS)
}
