/*
 * Saves the replay layout as one JSON array string under a single preferences key, keeping list
 * order; for example ["a","b"] is stored as that text, and an empty list as [].
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal fun saveReplayLayout(
    preferences: MutablePreferences, layout: List<String>
) {
    preferences[SettingsManager.REPLAY_LAYOUT_KEY] =
        Json.encodeToString(ListSerializer(String.serializer()), layout)
}
