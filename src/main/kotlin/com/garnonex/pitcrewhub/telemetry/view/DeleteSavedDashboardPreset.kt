/*
 * Removes a saved dashboard preset from settings, passing SettingsManager only the preset's id.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager

suspend fun deleteSavedDashboardPreset(
    preset: SavedDashboardLayout
) {
    SettingsManager.deleteDashboardPreset(
        preset.id
    )
}
