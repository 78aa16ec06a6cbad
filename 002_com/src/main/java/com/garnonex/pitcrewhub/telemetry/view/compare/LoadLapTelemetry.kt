/*
 * Reads the saved telemetry files of two laps and splits each into fixed-size records parsed by
 * GTData, publishing the resulting lists into the two Compose states. The laps are handled one
 * after the other and independently, so one unreadable file does not stop the other lap from
 * loading.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

internal fun loadLapTelemetry(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    lap1DataList: MutableState<List<GTData>>,
    lap2DataList: MutableState<List<GTData>>
) {
    // Every record occupies exactly this many bytes, so record i starts at offset i * 296.
    val packetSize = 296

    val data1 = readTelemetryData(lap1.filePath)
    // When reading returns null, the state keeps its previous list instead of being cleared.
    if (data1 != null) {
        // Integer division drops any trailing partial record, so 1000 bytes give 3 packets and the
        // last 112 bytes are ignored.
        val count = data1.size / packetSize
        val packets = List(count) { i -> GTData.parse(data1, i * packetSize) }
        lap1DataList.value = packets
    }

    val data2 = readTelemetryData(lap2.filePath)
    if (data2 != null) {
        val count = data2.size / packetSize
        val packets = List(count) { i -> GTData.parse(data2, i * packetSize) }
        lap2DataList.value = packets
    }
}
