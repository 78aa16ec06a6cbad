/*
 * Suspends while SettingsManager stores the rows of card ids as the telemetry layout.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun saveTelemetryLayout(layoutRows: SnapshotStateList<SnapshotStateList<String>>) {
    // toList copies each row, so SettingsManager gets plain lists rather than the live snapshot
    // state lists.
    val layout = layoutRows.map { it.toList() }
    SettingsManager.saveTelemetryLayout(layout)
}
