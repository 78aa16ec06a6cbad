/*
 * Removes one track-and-car entry from the JSON reference-lap mapping in the given mutable
 * preferences. It decodes the stored map, deletes the key and writes the re-encoded map back.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun clearReferenceLapEdit(
    preferences: MutablePreferences,
    trackName: String,
    carId: Int
) {
    val currentMapStr = preferences[SettingsManager.REF_LAP_MAPPING_KEY]
    val currentMap: MutableMap<String, Long> = if (currentMapStr != null) {
        try {
            Json.decodeFromString<Map<String, Long>>(currentMapStr).toMutableMap()
        } catch (_: Exception) {
            mutableMapOf()
        }
    } else {
        mutableMapOf()
    }
    // Mapping entries are keyed by "<track>_<carId>"
    currentMap.remove("${trackName}_$carId")
    preferences[SettingsManager.REF_LAP_MAPPING_KEY] = Json.encodeToString(currentMap)
}
