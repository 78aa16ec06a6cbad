/*
 * Reads the SAVED_DRIVER_IDS set from each preferences snapshot and emits it downstream.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SavedDriverIdsCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
    private val service: DriverManagementService,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Falls back to an empty set when the key has not been written.
        downstream.emit(prefs[service.SAVED_DRIVER_IDS] ?: emptySet())
    }
}
