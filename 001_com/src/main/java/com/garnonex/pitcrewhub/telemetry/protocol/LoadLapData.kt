/*
 * Rebuilds a saved lap's packets on a background dispatcher by parsing its file in fixed-size
 * slices.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GT7TelemetryService.Companion.loadLapData(lap: SavedLapEntity): List<GTData> = withContext(Dispatchers.Default) {
    try {
        val packetSize = 0x128
        val bytes = readTelemetryData(lap.filePath) ?: return@withContext emptyList()
        // Trailing bytes short of a packet are dropped: 600 bytes give two 296-byte packets.
        val count = bytes.size / packetSize
        List(count) { i ->
            GTData.parse(bytes.copyOfRange(i * packetSize, (i + 1) * packetSize))
        }
    } catch (_: Exception) {
        // Any error yields an empty list, like a null read.
        emptyList()
    }
}
