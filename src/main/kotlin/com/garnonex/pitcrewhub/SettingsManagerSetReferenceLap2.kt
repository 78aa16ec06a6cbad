/*
 * Adds or replaces one reference lap ID in a JSON map that is stored under a single preference key
 * and keyed by track name and car ID, writing into caller-supplied MutablePreferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Set a reference lap ID for a specific track and car
 */
internal fun applyReferenceLap(
        trackName: String,
        carId: Int,
        lapId: Long,
        preferences: MutablePreferences
) {
    val jsonStr = preferences[SettingsManager.REF_LAP_MAPPING_KEY]
    val map =
            if (jsonStr != null) {
                // If the stored JSON cannot be decoded, it is discarded, so the map is rewritten
                // with only this new entry.
                try {
                    Json.decodeFromString(
                                    MapSerializer(String.serializer(), Long.serializer()),
                                    jsonStr
                            )
                            .toMutableMap()
                } catch (e: Exception) {
                    mutableMapOf<String, Long>()
                }
            } else {
                mutableMapOf<String, Long>()
            }
    // Example: trackName "Monza" and carId 12 give the key "Monza_12", which overwrites any
    // earlier lap for that pair.
    map["${trackName}_$carId"] = lapId
    preferences[SettingsManager.REF_LAP_MAPPING_KEY] =
            Json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), map)
}
