package com.garnonex.pitcrewhub

// Define the action callback for saving the telemetry frequency setting
val saveTelemetryFrequencyAction: suspend (TelemetryFrequency) -> Unit = { frequency ->
    SettingsManager.saveTelemetryFrequency(frequency)
}
