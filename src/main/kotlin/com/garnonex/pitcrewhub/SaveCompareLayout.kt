/*
 * Stores at most the first two compare cards as a JSON string list, replacing any previous layout.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun saveCompareLayout(
    preferences: MutablePreferences,
    layout: List<String>
) {
    preferences[SettingsManager.COMPARE_LAYOUT_KEY] = Json.encodeToString(layout.take(2))
}
