/*
 * Forwards the reference-lap brake beep on/off flag to SettingsManager, suspending until it
 * returns.
 */
package com.garnonex.pitcrewhub

suspend fun saveRefLapBrakeBeepEnabled(enabled: Boolean) {
    SettingsManager.saveRefLapBrakeBeepEnabled(enabled)
}
