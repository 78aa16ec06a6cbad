/*
 * Saves whether the custom port is enabled by passing the flag to SettingsManager.
 */
package com.garnonex.pitcrewhub

private suspend fun saveCustomPortEnabled(enabled: Boolean) {
    SettingsManager.saveCustomPortEnabled(enabled)
}
