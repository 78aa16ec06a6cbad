/*
 * Suspends while SettingsManager stores the persist-delta-across-pits flag given as enabled.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun savePersistDelta(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
