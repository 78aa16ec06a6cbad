/*
 * DataStore edit block that stores the last discovered IP with leading and trailing whitespace
 * trimmed off.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastDiscoveredIpEdit(private val ip: String) :
        suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsManager.LAST_DISCOVERED_IP_KEY] = ip.trim()
    }
}
