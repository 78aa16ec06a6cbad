/*
 * Turns each Preferences snapshot into the compare layout list and forwards it to the wrapped
 * collector. The stored JSON string array is decoded, then the screen-only ids are removed and at
 * most two entries are kept. A missing key, bad JSON or an empty result all give
 * SettingsManager.getDefaultCompareLayoutForPlatform().
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class SettingsManagerCompareLayoutCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val preferences = value as Preferences
        val jsonStr = preferences[SettingsManager.COMPARE_LAYOUT_KEY]
        val list = if (jsonStr != null) {
            try {
                val savedList = Json.decodeFromString<List<String>>(jsonStr)
                val screenOnlyComponents = listOf("track_map", "pedal_history", "gear_history")
                val filtered = savedList.filter { it !in screenOnlyComponents }
                // For example, ["track_map", "speed", "rpm", "throttle"] filters to ["speed",
                // "rpm", "throttle"] and is cut to ["speed", "rpm"].
                val taken = filtered.take(2)
                if (taken.isEmpty()) {
                    SettingsManager.getDefaultCompareLayoutForPlatform()
                } else {
                    taken
                }
            } catch (e: Exception) {
                SettingsManager.getDefaultCompareLayoutForPlatform()
            }
        } else {
            SettingsManager.getDefaultCompareLayoutForPlatform()
        }
        unsafeFlow.emit(list)
    }
}
