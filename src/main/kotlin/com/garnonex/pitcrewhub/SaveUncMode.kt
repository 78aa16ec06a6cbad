/*
 * Passes the UncMode flag unchanged to SettingsManager and suspends until that call returns.
 */
package com.garnonex.pitcrewhub

private suspend fun saveUncMode(enabled: Boolean) {
    SettingsManager.saveUncMode(enabled)
}
