/*
 * Converts a 0–100 slider value linearly into the stored Kws threshold.
 */
package com.garnonex.pitcrewhub

internal suspend fun setVoiceKwsThreshold(newVal: Float) {
    // Slider position 0% = High (32000), 100% = Low (2500)
    val targetThreshold = 32000f - (newVal / 100f) * (32000f - 2500f)
    // Example: 50 gives 32000 - 0.5 * 29500 = 17250.
    SettingsManager.saveVoiceKwsThreshold(targetThreshold)
}
