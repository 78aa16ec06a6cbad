/*
 * Passes a new Discord voice delay value straight to SettingsManager's save call.
 */
package com.garnonex.pitcrewhub

suspend fun saveDiscordVoiceDelay(newValue: Float) {
    SettingsManager.saveDiscordVoiceDelay(newValue)
}
