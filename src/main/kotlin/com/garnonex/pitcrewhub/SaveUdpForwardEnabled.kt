/*
 * Writes the UDP forwarding flag into preferences. The private wrapper only passes the flag to
 * SettingsManager.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveUdpForwardEnabled(enabled: Boolean) {
    this[SettingsManager.UDP_FORWARD_ENABLED_KEY] = enabled
}

private suspend fun saveUdpForwardEnabled(enabled: Boolean) {
    SettingsManager.saveUdpForwardEnabled(enabled)
}
