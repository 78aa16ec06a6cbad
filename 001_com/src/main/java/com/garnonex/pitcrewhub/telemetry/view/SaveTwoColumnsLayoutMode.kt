/*
 * Stores the two-column dashboard layout mode as the saved setting via SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveTwoColumnsLayoutMode() {
    SettingsManager.saveDashboardLayoutMode(DashboardLayoutMode.TWO_COLUMNS)
}
