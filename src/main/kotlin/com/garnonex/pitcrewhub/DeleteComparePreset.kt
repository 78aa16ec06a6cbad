/*
 * Removes the saved compare layout with the given id from the JSON list kept in preferences. If no
 * list is stored, nothing happens.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun deleteComparePreset(preferences: MutablePreferences, id: String) {
    val jsonStr = preferences[SettingsManager.SAVED_COMPARE_LAYOUTS_KEY] ?: return
    try {
        val list = Json.decodeFromString<List<SavedReplayLayout>>(jsonStr)
        // Every entry with a matching id is dropped. With no match, the same list is written back.
        val updated = list.filter { it.id != id }
        preferences[SettingsManager.SAVED_COMPARE_LAYOUTS_KEY] = Json.encodeToString(updated)
    } catch (e: Exception) {
        // Malformed stored data leaves the presets unchanged.
    }
}
