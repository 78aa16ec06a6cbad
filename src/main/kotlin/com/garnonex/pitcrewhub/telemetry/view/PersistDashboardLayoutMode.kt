/*
 * Saves the chosen dashboard layout mode through SettingsManager and suspends until that save call
 * returns.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun persistDashboardLayoutMode(mode: DashboardLayoutMode) {
    SettingsManager.saveDashboardLayoutMode(mode)
}
