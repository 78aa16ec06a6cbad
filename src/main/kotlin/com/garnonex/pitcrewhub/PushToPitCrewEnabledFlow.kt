/*
 * Turns the preferences stream into a Boolean stream by collecting upstream through a
 * PushToPitCrewEnabledCollector that forwards values to the caller's collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PushToPitCrewEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Nothing is cached, so each collect call starts a fresh upstream collection with its own
     * wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            PushToPitCrewEnabledCollector(
                downstream = collector,
            ),
        )
    }
}
