/*
 * Turns the preferences stream into a Float stream: collect wraps the caller's collector in a
 * VoiceKwsThresholdCollector, so each upstream snapshot becomes exactly one threshold value.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads the keyword-spotting threshold (defaults to 8000 when absent). */
internal class VoiceKwsThresholdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    /**
     * Nothing is cached, so every collect call runs a new upstream collection with its own
     * wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(
            VoiceKwsThresholdCollector(
                downstream = collector,
            ),
        )
    }
}
