/*
 * Emits the SAVED_DRIVER_IDS set from each preferences snapshot to the downstream collector that
 * DeleteDriverSavedIdsFlow supplies.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeleteDriverSavedIdsCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
    private val service: DriverManagementService,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An absent key is sent as an empty set rather than null.
        downstream.emit(prefs[service.SAVED_DRIVER_IDS] ?: emptySet())
    }
}
