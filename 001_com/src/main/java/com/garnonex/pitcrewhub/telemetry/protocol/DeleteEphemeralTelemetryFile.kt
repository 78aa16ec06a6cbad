/*
 * Removes a session's temporary telemetry file, logging rather than throwing on failure.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.appendTelemetryData
import com.garnonex.pitcrewhub.deleteTelemetryFile

internal fun GT7TelemetryService.deleteEphemeralTelemetryFile(finalFileName: String) {
    try {
        // Appending zero bytes yields the path to delete while adding no data.
        val path = appendTelemetryData(finalFileName, ByteArray(0))
        deleteTelemetryFile(path)
    } catch (e: Exception) {
        logger.e(e) { "Failed to delete ephemeral telemetry file" }
    }
}
