/*
 * Saves the forward port clamped to 1024–65535, so 80 is stored as 1024.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveUdpForwardPort(port: Int) {
    this[SettingsManager.UDP_FORWARD_PORT_KEY] = port.coerceIn(1024, 65535)
}
