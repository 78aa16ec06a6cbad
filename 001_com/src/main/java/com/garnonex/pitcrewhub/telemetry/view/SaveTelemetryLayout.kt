/*
 * Saves the dashboard's card rows through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveTelemetryLayout(layoutRows: SnapshotStateList<SnapshotStateList<String>>) {
    // Each observable row is copied to a plain list, so a List<List<String>> is what gets saved.
    SettingsManager.saveTelemetryLayout(layoutRows.map { it.toList() })
}
