/*
 * Saves the telemetry layout by copying each observable row into a plain list and passing those
 * copies to SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveTelemetryLayout(layoutRows: SnapshotStateList<SnapshotStateList<String>>) {
    SettingsManager.saveTelemetryLayout(layoutRows.map { it.toList() })
}
