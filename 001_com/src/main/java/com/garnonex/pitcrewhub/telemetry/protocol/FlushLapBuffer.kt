/*
 * Writes a lap's buffered packet bytes to the end of the named telemetry file.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.appendTelemetryData

internal fun GT7TelemetryService.flushLapBuffer(fileName: String, fileData: ByteArray) {
    appendTelemetryData(fileName, fileData)
}
