/*
 * Persists the welcome message toggle through SettingsManager without further processing.
 */
package com.garnonex.pitcrewhub

internal suspend fun setWelcomeMessageEnabled(enabled: Boolean) {
    SettingsManager.saveWelcomeMessageEnabled(enabled)
}
