package com.garnonex.pitcrewhub

/**
 * A thin suspend wrapper; storage is handled entirely by SettingsManager.
 */
suspend fun saveTireOverheatingVoiceEnabled(enabled: Boolean) {
    SettingsManager.saveTireOverheatingVoiceEnabled(enabled)
}
