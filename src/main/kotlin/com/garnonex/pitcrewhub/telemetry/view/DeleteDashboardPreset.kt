/*
 * Removes a saved dashboard preset from settings, using only its id to identify it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun deleteDashboardPreset(preset: SavedDashboardLayout) {
    SettingsManager.deleteDashboardPreset(preset.id)
}
