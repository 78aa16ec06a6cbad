/*
 * Deletes a saved replay layout preset through SettingsManager, matched by the preset's id.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.SettingsManager

suspend fun deleteReplayPreset(preset: SavedReplayLayout) {
    SettingsManager.deleteReplayPreset(preset.id)
}
