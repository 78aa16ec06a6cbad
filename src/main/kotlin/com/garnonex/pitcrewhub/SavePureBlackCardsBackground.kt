/*
 * Passes the pure-black card background flag straight to SettingsManager without changing it.
 */
package com.garnonex.pitcrewhub

suspend fun savePureBlackCardsBackground(enabled: Boolean) {
    SettingsManager.savePureBlackCardsBackground(enabled)
}
