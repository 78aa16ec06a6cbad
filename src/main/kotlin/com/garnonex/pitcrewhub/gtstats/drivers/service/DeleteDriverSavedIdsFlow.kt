/*
 * Exposes the saved driver id set as a flow by routing every upstream preferences snapshot through
 * DeleteDriverSavedIdsCollector.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeleteDriverSavedIdsFlow(
    private val upstream: Flow<Preferences>,
    private val service: DriverManagementService,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Upstream is collected again for each new collector.
        upstream.collect(DeleteDriverSavedIdsCollector<Preferences>(collector, service))
    }
}
