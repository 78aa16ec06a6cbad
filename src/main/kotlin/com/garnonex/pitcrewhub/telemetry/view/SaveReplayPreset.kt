package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveReplayPreset(
    isMaxReached: Boolean,
    trimmed: String,
    activeCards: SnapshotStateList<String>,
    selectedReplayPresetToOverwrite: MutableState<String?>,
    savedReplayLayouts: State<List<SavedReplayLayout>>,
    showSaveReplayPresetDialog: MutableState<Boolean>
) {
    // Below the limit, reuse a preset with the same name; at the limit, overwrite the chosen one or the first
    val targetToOverwrite = if (!isMaxReached) {
        // The name match ignores case, so "Lap" and "lap" resolve to one preset; no match gives
        // null.
        savedReplayLayouts.value.find { it.name.equals(trimmed, ignoreCase = true) }?.id
    } else {
        // With none chosen, the first saved preset is replaced; with none saved, null is passed.
        selectedReplayPresetToOverwrite.value ?: savedReplayLayouts.value.firstOrNull()?.id
    }

    SettingsManager.saveReplayPreset(
        trimmed,
        activeCards.toList(),
        targetToOverwrite
    )
    // Closes the dialog only after the save returns; if it throws, the dialog stays open.
    showSaveReplayPresetDialog.value = false
}
