/*
 * Persists the lap history toggle through SettingsManager without further processing.
 */
package com.garnonex.pitcrewhub

internal suspend fun setLapHistoryEnabled(enabled: Boolean) {
    SettingsManager.saveLapHistoryEnabled(enabled)
}
