/*
 * Applies a saved preset by rebuilding the row layout from it, handing it to SettingsManager, then
 * closing the mobile menu on its main screen.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.SavedDashboardLayout
import com.garnonex.pitcrewhub.SettingsManager

suspend fun accessViewModelViaTelemetryViewRestoreDashboardPreset(
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    preset: SavedDashboardLayout,
    showMobileDashboardMenu: MutableState<Boolean>,
    mobileDashboardMenuScreen: MutableState<MobileDashboardSubMenu>
) {
    layoutRows.clear()
    preset.layout.forEach { row ->
        val rowList = mutableStateListOf<String>()
        rowList.addAll(row)
        layoutRows.add(rowList)
    }

    SettingsManager.restoreDashboardPreset(
        preset
    )

    showMobileDashboardMenu.value = false

    mobileDashboardMenuScreen.value = MobileDashboardSubMenu.MAIN
}
