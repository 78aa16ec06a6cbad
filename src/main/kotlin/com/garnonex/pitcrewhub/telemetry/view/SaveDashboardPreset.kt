/*
 * Saves the current dashboard as a named preset and then closes the save dialog. It chooses which
 * existing preset id, if any, to pass as the one to replace. The rows are copied to plain lists,
 * empty rows are dropped, and the current layout mode is saved with them.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveDashboardPreset(
    trimmed: String,
    isMaxReached: Boolean,
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    selectedPresetToOverwrite: MutableState<String?>,
    savedDashboardLayouts: State<List<SavedDashboardLayout>>,
    dashboardLayoutMode: State<DashboardLayoutMode>,
    showSavePresetDialog: MutableState<Boolean>
) {
    // At the preset limit, overwrite the selected (or first) preset; otherwise replace a preset with the same name
    val existingId = if (isMaxReached) {
        // Example: with nothing selected and presets [A, B], A's id is used; with no saved presets
        // the id is null.
        selectedPresetToOverwrite.value ?: savedDashboardLayouts.value.firstOrNull()?.id
    } else {
        // The match ignores case, so "Race" matches an existing "race"; with no match the id is
        // null.
        savedDashboardLayouts.value.find { it.name.equals(trimmed, ignoreCase = true) }?.id
    }
    SettingsManager.saveDashboardPreset(
        trimmed,
        layoutRows.map { it.toList() }.filter { row -> row.isNotEmpty() },
        dashboardLayoutMode.value,
        existingId
    )
    // This runs only after the save call returns, so if saving throws, the dialog stays open.
    showSavePresetDialog.value = false
}
