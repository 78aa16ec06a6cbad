/*
 * A Flow that reads the active user id out of each upstream Preferences emission, building a new
 * UserIdMapCollector and a new upstream collection on every collect call.
 */
package com.garnonex.pitcrewhub.auth

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdMapFlow(
    private val upstream: Flow<Preferences>,
    private val service: SonyAuthService
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(UserIdMapCollector(collector, service))
    }
}
