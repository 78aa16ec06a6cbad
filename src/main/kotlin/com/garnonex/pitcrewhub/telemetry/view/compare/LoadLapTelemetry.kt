/*
 * Reads the stored telemetry files of two saved laps, parses each into GTData packets and
 * publishes each result into its own state holder.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GT7LapBinaryReader
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

internal fun loadLapTelemetry(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    lap1DataListDelegate: MutableState<List<GTData>>,
    lap2DataListDelegate: MutableState<List<GTData>>
) {
    // A null read skips only that lap, so its list keeps its previous value while the other lap
    // still loads; both reads run synchronously in the caller.
    readTelemetryData(lap1.filePath)?.let {
        lap1DataListDelegate.value = GT7LapBinaryReader.parsePackets(it)
    }
    readTelemetryData(lap2.filePath)?.let {
        lap2DataListDelegate.value = GT7LapBinaryReader.parsePackets(it)
    }
}
