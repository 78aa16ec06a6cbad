/*
 * Wraps a preferences flow so that collecting it yields the active driver id, or null, once per
 * upstream snapshot.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveDriverIdFlow(
    private val upstream: Flow<Preferences>,
    private val service: DriverManagementService,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call starts its own upstream collection, so the flow stays cold.
        upstream.collect(ActiveDriverIdCollector<Preferences>(collector, service))
    }
}
