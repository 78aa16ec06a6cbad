/*
 * Turns the stored bytes of a saved lap into parsed telemetry packets.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.readTelemetryData

fun loadLapDataFromFile(lap: SavedLapEntity): List<GTData> {
    return try {
        // A null read and any thrown exception both return an empty list, so callers cannot tell a
        // failure from a lap with no packets.
        val fileBytes = readTelemetryData(lap.filePath) ?: return emptyList()
        GT7LapBinaryReader.parsePackets(fileBytes)
    } catch (e: Exception) {
        emptyList()
    }
}
