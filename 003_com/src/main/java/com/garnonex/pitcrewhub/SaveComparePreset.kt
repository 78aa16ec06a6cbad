/*
 * Inserts or replaces a compare preset in a JSON list stored in preferences, and sets success to
 * say whether the list was written. Matching is by id when overwriteId is given, otherwise by
 * case-insensitive name; unmatched presets are appended only while fewer than five exist.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun saveComparePreset(
    preferences: MutablePreferences,
    overwriteId: String?,
    trimmedName: String,
    cards: List<String>,
    success: Ref.BooleanRef
) {
    val raw = preferences[SettingsManager.SAVED_COMPARE_LAYOUTS_KEY]
    // Missing or undecodable JSON starts from an empty list, so the next write replaces it.
    val current = raw?.let {
        try {
            Json.decodeFromString<List<SavedReplayLayout>>(it).toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
    } ?: mutableListOf()

    // With overwriteId null, a stored name "Quali" matches "quali" and keeps its id.
    val existingIndex = if (overwriteId != null) {
        current.indexOfFirst { it.id == overwriteId }
    } else {
        current.indexOfFirst { it.name.equals(trimmedName, ignoreCase = true) }
    }
    val new = SavedReplayLayout(
        id = if (existingIndex >= 0) current[existingIndex].id else "compare_layout_${getCurrentTimeMillis()}",
        name = trimmedName,
        cards = cards.take(2),
        lastUsed = getCurrentTimeMillis()
    )
    if (existingIndex >= 0) {
        current[existingIndex] = new
        success.element = true
    } else if (current.size >= 5) {
        // No room for another preset; nothing is written.
        success.element = false
        return
    } else {
        current.add(new)
        success.element = true
    }
    preferences[SettingsManager.SAVED_COMPARE_LAYOUTS_KEY] = Json.encodeToString(current)
}
