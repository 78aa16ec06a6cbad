/*
 * Upserts a dashboard layout preset into a JSON list kept under one preferences key, as a
 * DataStore edit block. It decodes the list, finds the entry to replace by id or by name, builds
 * the new preset, and writes the list back. The caller reads the outcome from the shared
 * BooleanRef.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

/**
 * Every path sets success, so callers should read it only after invoke has finished.
 */
internal class SaveDashboardPresetEdit(
        private val overwriteId: String?,
        private val trimmedName: String,
        private val layout: List<List<String>>,
        private val mode: DashboardLayoutMode,
        private val success: Ref.BooleanRef
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val json = prefs[SettingsManager.SAVED_DASHBOARD_LAYOUTS_KEY]
        val currentList =
                if (json != null) {
                    try {
                        // Stored JSON that cannot be parsed is treated as an empty list, so a
                        // later write replaces it with just this preset.
                        Json.decodeFromString<List<SavedDashboardLayout>>(json).toMutableList()
                    } catch (e: Exception) {
                        mutableListOf()
                    }
                } else {
                    mutableListOf()
                }

        // A given overwriteId skips name matching. With a null id, saving "Race" replaces a stored
        // "race".
        val existingIndex =
                if (overwriteId != null) {
                    currentList.indexOfFirst { it.id == overwriteId }
                } else {
                    currentList.indexOfFirst { it.name.equals(trimmedName, ignoreCase = true) }
                }

        val preset =
                SavedDashboardLayout(
                        id =
                                if (existingIndex >= 0) {
                                    currentList[existingIndex].id
                                } else {
                                    "layout_" + getCurrentTimeMillis()
                                },
                        name = trimmedName,
                        layout = layout,
                        mode = mode.name,
                        timestamp = getCurrentTimeMillis()
                )

        if (existingIndex >= 0) {
            currentList[existingIndex] = preset
            success.element = true
        } else {
            // At most five presets are kept. Replacing an entry never counts against this limit.
            if (currentList.size < 5) {
                currentList.add(preset)
                success.element = true
            } else {
                // Flag failure and keep the stored list if the limit is reached when adding a new preset
                success.element = false
                return
            }
        }

        prefs[SettingsManager.SAVED_DASHBOARD_LAYOUTS_KEY] =
                Json.encodeToString<List<SavedDashboardLayout>>(currentList)
    }
}
