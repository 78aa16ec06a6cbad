/*
 * Stores the chosen shift-tone offset percentage through SettingsManager without changing it.
 */
package com.garnonex.pitcrewhub

private suspend fun saveShiftToneOffsetPercentage(selectedOffset: Float) {
    SettingsManager.saveShiftToneOffsetPercentage(selectedOffset)
}
