/*
 * Writes enabled through SettingsManager.savePersistDeltaAcrossPits, the same body as
 * savePersistDelta.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun savePersistDeltaToggle(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
