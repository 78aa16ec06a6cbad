/*
 * Persists the RefLap brake beep toggle through SettingsManager, unchanged.
 */
package com.garnonex.pitcrewhub

internal suspend fun setRefLapBrakeBeepEnabled(enabled: Boolean) {
    SettingsManager.saveRefLapBrakeBeepEnabled(enabled)
}
