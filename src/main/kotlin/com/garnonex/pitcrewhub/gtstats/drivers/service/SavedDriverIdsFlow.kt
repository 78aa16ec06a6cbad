/*
 * Adapts a preferences flow into a flow of saved driver id sets by wrapping each collector in a
 * SavedDriverIdsCollector.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedDriverIdsFlow(
    private val upstream: Flow<Preferences>,
    private val service: DriverManagementService,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // The upstream collection lasts as long as this collect call.
        upstream.collect(SavedDriverIdsCollector<Preferences>(collector, service))
    }
}
