/*
 * Fills a per-lap cache of fuel level and capacity, keyed by lap id, reading only the files of
 * laps not yet cached. A missing, short or unreadable file is skipped without an entry, so it is
 * tried again on the next call.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.readFloatLe

fun loadLapFuel(
    savedLaps: MutableState<List<SavedLapEntity>>,
    lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>
) {
    for (lap in savedLaps.value) {
        if (!lapFuelMap.containsKey(lap.id)) {
            try {
                val bytes = readTelemetryData(lap.filePath)
                // A length of 76 bytes is needed because the float at offset 72 spans bytes 72 to
                // 75.
                if (bytes != null && bytes.size >= 76) {
                    // Fuel level and capacity are little-endian floats at offsets 68 and 72
                    val fuelLap = bytes.readFloatLe(68)
                    val fuelCapacity = bytes.readFloatLe(72)
                    lapFuelMap[lap.id] = fuelLap to fuelCapacity
                }
            } catch (_: Exception) {
            }
        }
    }
}
