/*
 * Suspends while passing the flag straight to SettingsManager.savePersistDeltaAcrossPits.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun savePersistDeltaAgain(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
