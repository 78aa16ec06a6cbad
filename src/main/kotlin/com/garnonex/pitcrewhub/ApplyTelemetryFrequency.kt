/*
 * Persists the chosen telemetry frequency by handing it to SettingsManager.
 */
package com.garnonex.pitcrewhub

suspend fun applyTelemetryFrequency(frequency: TelemetryFrequency) {
    SettingsManager.saveTelemetryFrequency(frequency)
}
