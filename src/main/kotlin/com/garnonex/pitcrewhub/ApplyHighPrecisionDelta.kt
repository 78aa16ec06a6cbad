/*
 * Persists the high-precision delta toggle through SettingsManager.
 */
package com.garnonex.pitcrewhub

suspend fun applyHighPrecisionDelta(enabled: Boolean) {
    SettingsManager.saveHighPrecisionDeltaEnabled(enabled)
}
