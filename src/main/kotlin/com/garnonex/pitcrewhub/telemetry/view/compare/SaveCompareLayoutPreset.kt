/*
 * Saves the current active compare cards as a named preset, works out which existing preset to
 * replace, if any, and then closes the save dialog. The caller passes an already trimmed name and
 * a flag saying whether the preset limit has been reached. The overwrite id is resolved from these
 * and from the state holders before a single SettingsManager call.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.SavedReplayLayout
import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun saveCompareLayoutPreset(
    isMaxReached: Boolean,
    trimmed: String,
    activeCards: SnapshotStateList<String>,
    selectedComparePresetToOverwriteDelegate: MutableState<String?>,
    savedCompareLayoutsDelegate: State<List<SavedReplayLayout>>,
    showSaveComparePresetDialogDelegate: MutableState<Boolean>
) {
    // Below the limit, a preset with the same name (ignoring case) is overwritten; at the limit, the selected or first one
    val idToOverwrite = when {
        // Example: saving "Braking" when "braking" already exists passes that preset's id; with no
        // match, null is passed as the id to overwrite.
        !isMaxReached -> savedCompareLayoutsDelegate.value.find { it.name.equals(trimmed, ignoreCase = true) }?.id
        // At the limit the name is ignored: the user's selection wins, otherwise the first stored
        // preset is used, and with no presets at all the id is null.
        selectedComparePresetToOverwriteDelegate.value != null -> selectedComparePresetToOverwriteDelegate.value
        else -> savedCompareLayoutsDelegate.value.firstOrNull()?.id
    }
    // toList copies the snapshot list, so the saved cards don't change with later edits to
    // activeCards.
    SettingsManager.saveComparePreset(trimmed, activeCards.toList(), idToOverwrite)
    // The dialog closes only after the save returns; if the save throws, this line is skipped and
    // the dialog stays open.
    showSaveComparePresetDialogDelegate.value = false
}
