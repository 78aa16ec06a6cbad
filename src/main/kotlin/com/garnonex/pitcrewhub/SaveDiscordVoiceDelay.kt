/*
 * Passes the new voice delay value straight to SettingsManager without changing it.
 */
package com.garnonex.pitcrewhub

suspend fun saveDiscordVoiceDelay(newValue: Float) {
    SettingsManager.saveDiscordVoiceDelay(newValue)
}
