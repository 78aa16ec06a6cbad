package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

/**
 * Suspends until SettingsManager stores the flag, so call it from a coroutine.
 */
private suspend fun savePersistDeltaAcrossPits(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
