/*
 * Deletes a compare preset by passing only its id to SettingsManager, suspending until that call
 * returns.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun deleteComparePresetOptionNested(preset: SavedReplayLayout) {
    SettingsManager.deleteComparePreset(preset.id)
}
