/*
 * Saves the telemetry layout, a list of string lists, as nested JSON arrays in one preferences
 * string; for example [["a","b"],[]] keeps both the order and the empty inner list.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal fun saveTelemetryLayout(
    preferences: MutablePreferences, layout: List<List<String>>
) {
    preferences[SettingsManager.TELEMETRY_LAYOUT_KEY] =
        Json.encodeToString(ListSerializer(ListSerializer(String.serializer())), layout)
}
