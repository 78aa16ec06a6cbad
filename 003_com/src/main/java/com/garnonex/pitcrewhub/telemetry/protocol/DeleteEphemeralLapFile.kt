/*
 * Deletes a named telemetry file by first getting its path from an empty append and then deleting
 * that path.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.appendTelemetryData
import com.garnonex.pitcrewhub.deleteTelemetryFile

fun GT7TelemetryService.deleteEphemeralLapFile(fileName: String) {
    try {
        // Appending no bytes only resolves the file's path
        val filePath = appendTelemetryData(fileName, ByteArray(0))
        deleteTelemetryFile(filePath)
    } catch (e: Exception) {
        // Exceptions are logged and not rethrown, so the caller gets no error signal.
        logger.e(e) { "Failed to delete ephemeral telemetry file" }
    }
}
