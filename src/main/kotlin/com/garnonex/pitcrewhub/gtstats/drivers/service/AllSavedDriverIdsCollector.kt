/*
 * Turns each preferences snapshot into the set stored under SAVED_DRIVER_IDS and sends it to the
 * downstream collector.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AllSavedDriverIdsCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
    private val service: DriverManagementService,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing key becomes an empty set, so downstream never receives null.
        downstream.emit(prefs[service.SAVED_DRIVER_IDS] ?: emptySet())
    }
}
