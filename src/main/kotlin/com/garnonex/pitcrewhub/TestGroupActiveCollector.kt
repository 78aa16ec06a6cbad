/*
 * Maps each preferences snapshot to the test-group flag and emits it downstream, one value per
 * snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TestGroupActiveCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields true, so a store with no entry counts as active.
        downstream.emit(value[SettingsManager.TEST_GROUP_ACTIVE_KEY] ?: true)
    }
}
