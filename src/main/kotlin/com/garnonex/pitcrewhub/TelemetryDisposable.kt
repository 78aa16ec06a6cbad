package com.garnonex.pitcrewhub

import androidx.compose.runtime.DisposableEffectResult

import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService

class TelemetryDisposable(private val telemetryService: GT7TelemetryService) : DisposableEffectResult {
    override fun dispose() {
        telemetryService.stopListening()
    }
}
