package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Remove every mapping entry that points to the given [lapId].
 * Malformed stored data leaves the preferences unchanged.
 */
internal suspend fun clearReferenceLapById(preferences: MutablePreferences, lapId: Long) {
    val jsonStr = preferences[SettingsManager.REF_LAP_MAPPING_KEY] ?: return
    val currentMap: MutableMap<String, Long> = try {
        Json.decodeFromString<Map<String, Long>>(jsonStr).toMutableMap()
    } catch (e: Exception) {
        return
    }
    // Several keys may map to one lap, so every match goes; e.g. {"a":5,"b":5,"c":7} with lapId 5
    // leaves {"c":7}.
    val keysToRemove = currentMap.filter { it.value == lapId }.keys
    // When nothing matches, the stored JSON text is left as it was.
    if (keysToRemove.isNotEmpty()) {
        keysToRemove.forEach { currentMap.remove(it) }
        preferences[SettingsManager.REF_LAP_MAPPING_KEY] = Json.encodeToString(currentMap)
    }
}
