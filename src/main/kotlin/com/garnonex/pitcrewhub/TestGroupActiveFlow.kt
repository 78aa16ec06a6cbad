/*
 * Turns the preferences stream into a Boolean stream: collect wraps the caller's collector in a
 * TestGroupActiveCollector, so each upstream snapshot becomes exactly one flag value.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads the test-group state (defaults to true when absent). */
internal class TestGroupActiveFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Nothing is cached, so every collect call runs a new upstream collection with its own
     * wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            TestGroupActiveCollector(
                downstream = collector,
            ),
        )
    }
}
