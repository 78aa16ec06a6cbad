/*
 * Both functions suspend while passing the flag to SettingsManager.savePersistDeltaAcrossPits,
 * making the same call.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun savePersistDelta(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}

private suspend fun savePersistDeltaAcrossPits(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
