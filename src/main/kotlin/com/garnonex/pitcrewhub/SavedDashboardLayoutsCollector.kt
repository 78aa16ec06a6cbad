/*
 * Decodes the saved dashboard layouts stored as JSON in each Preferences snapshot and forwards
 * them downstream as a non-null list.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

private class SavedDashboardLayoutsCollector(
    private val downstream: FlowCollector<List<SavedDashboardLayout>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val jsonStr = value[SettingsManager.SAVED_DASHBOARD_LAYOUTS_KEY]
        val list = if (jsonStr != null) {
            try {
                // take(5) keeps only the first five entries, so seven stored layouts emit five,
                // and malformed JSON falls through to the empty list below.
                Json.decodeFromString<List<SavedDashboardLayout>>(jsonStr).take(5)
            } catch (e: Exception) {
                emptyList<SavedDashboardLayout>()
            }
        } else {
            emptyList<SavedDashboardLayout>()
        }
        downstream.emit(list)
    }
}
