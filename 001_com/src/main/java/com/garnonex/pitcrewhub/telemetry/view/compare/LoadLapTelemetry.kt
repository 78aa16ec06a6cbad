/*
 * Reads each lap's stored telemetry file, cuts the bytes into fixed 296-byte packets, parses every
 * packet with GTData.parse and publishes each lap's list through its own MutableState, doing lap 1
 * fully before lap 2.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Load telemetry data for both laps
 */
internal suspend fun loadLapTelemetry(
    lap1: SavedLapEntity,
    lap2: SavedLapEntity,
    lap1DataList: MutableState<List<GTData>>,
    lap2DataList: MutableState<List<GTData>>
) {
    // Size of one stored telemetry packet in bytes
    val packetSize = 296

    // Load lap 1 telemetry
    val rawData1 = readTelemetryData(lap1.filePath)
    // When the read yields null, lap1DataList keeps its earlier list; integer division drops a
    // trailing partial packet, so 600 bytes give 2 packets and the last 8 bytes are ignored.
    rawData1?.let { bytes ->
        val packetCount = bytes.size / packetSize
        // The whole list is built before assignment, so observers see one update rather than a
        // growing list.
        lap1DataList.value = (0 until packetCount).map { i ->
            GTData.parse(bytes.copyOfRange(i * packetSize, (i + 1) * packetSize))
        }
    }

    // Load lap 2 telemetry
    val rawData2 = readTelemetryData(lap2.filePath)
    // Same null and slicing rules as lap 1, applied to lap2DataList.
    rawData2?.let { bytes ->
        val packetCount = bytes.size / packetSize
        lap2DataList.value = (0 until packetCount).map { i ->
            GTData.parse(bytes.copyOfRange(i * packetSize, (i + 1) * packetSize))
        }
    }
}
