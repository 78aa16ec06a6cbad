/*
 * Persists the given dashboard layout mode by passing it straight to SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveNextDashboardLayoutMode(nextMode: DashboardLayoutMode) {
    SettingsManager.saveDashboardLayoutMode(nextMode)
}
