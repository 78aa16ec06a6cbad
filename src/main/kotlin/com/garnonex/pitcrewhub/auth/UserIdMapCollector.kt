/*
 * Turns each Preferences snapshot into the value stored under service.ACTIVE_USER_ID and sends it
 * downstream, or null when that key is unset.
 */
package com.garnonex.pitcrewhub.auth

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class UserIdMapCollector(
    private val downstream: FlowCollector<String?>,
    private val service: SonyAuthService
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[service.ACTIVE_USER_ID])
    }
}
