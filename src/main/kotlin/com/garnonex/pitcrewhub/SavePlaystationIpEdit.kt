/*
 * Stores the PlayStation IP with leading and trailing whitespace trimmed before writing.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.savePlaystationIpEdit(
    preferences: MutablePreferences,
    ip: String,
) {
    preferences[SettingsManager.PLAYSTATION_IP_KEY] = ip.trim()
}
