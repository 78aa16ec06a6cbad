/*
 * On each Preferences snapshot, decodes the JSON string stored under the lap mapping key into a
 * map from string keys to long values and emits it downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class SettingsManagerLapMappingCollector(private val thisUnsafeFlow: FlowCollector<Map<String, Long>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[SettingsManager.REF_LAP_MAPPING_KEY]
        val map =
            if (json != null) {
                // Malformed JSON, or JSON of the wrong shape, gives an empty map instead of
                // throwing, so the downstream flow keeps running.
                try {
                    Json.decodeFromString<Map<String, Long>>(json)
                } catch (e: Exception) {
                    emptyMap()
                }
            } else {
                // A missing key also gives an empty map.
                emptyMap()
            }
        thisUnsafeFlow.emit(map)
    }
}
