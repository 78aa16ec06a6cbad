package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Removes a single dashboard preset by [id] from the given [MutablePreferences] by
 * read-filter-write on the JSON list.
 */
internal fun MutablePreferences.removeDashboardPreset(id: String) {
    // No stored list means nothing to remove, so the function returns without writing.
    val current = this[SettingsManager.SAVED_DASHBOARD_LAYOUTS_KEY] ?: return
    try {
        val list = Json.decodeFromString(ListSerializer(SavedDashboardLayout.serializer()), current)
        // Drops every entry with this id, not just the first; an unknown id rewrites the list
        // unchanged.
        val updated = list.filterNot { it.id == id }

        this[SettingsManager.SAVED_DASHBOARD_LAYOUTS_KEY] = Json.encodeToString(
            ListSerializer(SavedDashboardLayout.serializer()),
            updated
        )
    } catch (e: Exception) {
        // JSON list unparseable: leave untouched rather than overwrite.
    }
}
