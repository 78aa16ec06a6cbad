/*
 * Inserts or replaces a replay layout in a JSON list stored under one preferences key. It decodes
 * the list, finds a match, builds the entry and rewrites the key only on success, which it reports
 * through success.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal suspend fun MutablePreferences.saveReplayPreset(
    overwriteId: String?,
    trimmedName: String,
    cards: List<String>,
    success: Ref.BooleanRef
) {
    val jsonStr = get(SettingsManager.SAVED_REPLAY_LAYOUTS_KEY)
    val currentList = if (jsonStr != null) {
        try {
            Json.decodeFromString(ListSerializer(SavedReplayLayout.serializer()), jsonStr).toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
    } else {
        mutableListOf()
    }

    val index = if (overwriteId != null) {
        currentList.indexOfFirst { it.id == overwriteId }
    } else {
        // Without an id, saving under an existing name replaces that entry: "race" matches "Race",
        // so no duplicate is added.
        currentList.indexOfFirst { it.name.equals(trimmedName, ignoreCase = true) }
    }

    // A replaced entry keeps its old id, so anything referencing it still resolves.
    val newLayout = SavedReplayLayout(
        if (index >= 0) currentList[index].id else "replay_layout_${getCurrentTimeMillis()}",
        trimmedName,
        cards.take(2), // Keep at most 2 cards
        getCurrentTimeMillis()
    )

    if (index >= 0) {
        currentList[index] = newLayout
        success.element = true
    } else {
        // A sixth new entry is refused: success stays false and the stored list is left as it was.
        if (currentList.size < 5) {
            currentList.add(newLayout)
            success.element = true
        } else {
            success.element = false
        }
    }

    if (success.element) {
        set(
            SettingsManager.SAVED_REPLAY_LAYOUTS_KEY,
            Json.encodeToString(ListSerializer(SavedReplayLayout.serializer()), currentList)
        )
    }
}
