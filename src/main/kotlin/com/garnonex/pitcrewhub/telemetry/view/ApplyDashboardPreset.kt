/*
 * Loads a saved dashboard preset into the editable layout rows, has SettingsManager restore the
 * preset, and then closes the presets menu.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun applyDashboardPreset(
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    preset: SavedDashboardLayout,
    showLayoutPresetsMenu: MutableState<Boolean>
) {
    layoutRows.clear()
    // Each row is copied into a new observable list, so later edits to layoutRows leave
    // preset.layout unchanged.
    preset.layout.forEach { layoutRows.add(mutableStateListOf<String>().apply { addAll(it) }) }
    SettingsManager.restoreDashboardPreset(preset)
    showLayoutPresetsMenu.value = false
}
