/*
 * Forwards the value stored under the service's ACTIVE_DRIVER_USER_ID key, from every preferences
 * snapshot it receives, to the downstream collector.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveDriverIdCollector<T>(
    private val downstream: FlowCollector<String?>,
    private val service: DriverManagementService,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // The lookup yields null when the key is absent, and that null is passed downstream as is.
        downstream.emit(prefs[service.ACTIVE_DRIVER_USER_ID])
    }
}
