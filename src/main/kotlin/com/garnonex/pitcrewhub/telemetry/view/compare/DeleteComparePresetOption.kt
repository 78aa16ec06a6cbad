/*
 * Deletes a compare preset through SettingsManager using only its id, ignoring the preset's other
 * fields.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun deleteComparePresetOption(preset: SavedReplayLayout) {
    SettingsManager.deleteComparePreset(preset.id)
}
