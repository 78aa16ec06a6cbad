/*
 * Stores the shift-tone on/off flag through SettingsManager, passing it straight through.
 */
package com.garnonex.pitcrewhub

private suspend fun saveShiftToneEnabled(enabled: Boolean) {
    SettingsManager.saveShiftToneEnabled(enabled)
}
