/*
 * Maps newVal linearly so that 0 gives 32000 and 100 gives 2500 (50 gives 17250), then saves the
 * result; values outside 0–100 are not clamped.
 */
package com.garnonex.pitcrewhub

suspend fun applyVoiceKwsThreshold(newVal: Float) {
    val targetThreshold = 32000.0f - (newVal / 100.0f) * (32000.0f - 2500.0f)
    SettingsManager.saveVoiceKwsThreshold(targetThreshold)
}
