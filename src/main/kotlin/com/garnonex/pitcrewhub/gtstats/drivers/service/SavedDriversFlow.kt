package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of saved driver ID sets, mapped from the [upstream] flow through [service].
 */
internal class SavedDriversFlow(
    private val upstream: Flow<Preferences>,
    private val service: DriverManagementService,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection subscribes to upstream anew with a fresh mapping collector, so no state
        // is shared between collectors.
        upstream.collect(SavedDriverIdsCollector<Preferences>(collector, service))
    }
}
