/*
 * Saves the trimmed forward address. Blank input such as "  " stores 127.0.0.1.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveUdpForwardIp(ip: String) {
    this[SettingsManager.UDP_FORWARD_IP_KEY] = ip.trim().ifBlank { "127.0.0.1" }
}
