/*
 * Saves the telemetry layout as a list of rows, each row a list of card ids.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun saveLayoutRows(layoutRows: SnapshotStateList<SnapshotStateList<String>>) {
    // toList copies each row, so the saved lists do not change with later edits.
    SettingsManager.saveTelemetryLayout(layoutRows.map { it.toList() })
}
