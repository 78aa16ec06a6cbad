/*
 * Saves the RefLap beep offset as given, with no range checking here.
 */
package com.garnonex.pitcrewhub

internal suspend fun setRefLapBeepOffset(newValue: Float) {
    SettingsManager.saveRefLapBeepOffsetFloat(newValue)
}
