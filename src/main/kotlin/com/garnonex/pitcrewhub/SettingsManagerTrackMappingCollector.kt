/*
 * Maps each Preferences snapshot to the track mapping mode flag and forwards it downstream, with
 * an absent key counting as false.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerTrackMappingCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val preferences = value as Preferences
        val b = preferences[SettingsManager.TRACK_MAPPING_MODE_ENABLED_KEY] ?: false
        unsafeFlow.emit(b)
    }
}
