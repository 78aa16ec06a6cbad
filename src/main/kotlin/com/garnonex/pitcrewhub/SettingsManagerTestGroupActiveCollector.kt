/*
 * Maps each DataStore Preferences snapshot to a Boolean flag and forwards it to the wrapped
 * collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerTestGroupActiveCollector(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as true.
        val n = value[SettingsManager.TEST_GROUP_ACTIVE_KEY] ?: true
        this.unsafeFlow.emit(n)
    }
}
