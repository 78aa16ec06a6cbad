/*
 * Passes the reference-lap beep offset unchanged to SettingsManager, suspending until the save
 * returns.
 */
package com.garnonex.pitcrewhub

suspend fun saveRefLapBeepOffset(newValue: Float) {
    SettingsManager.saveRefLapBeepOffsetFloat(newValue)
}
