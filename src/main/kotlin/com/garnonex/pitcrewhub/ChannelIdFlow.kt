/*
 * Wraps a preferences flow so collectors receive only the voice channel id from each snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection wraps the caller's collector in a new ChannelIdCollector.
        upstream.collect(ChannelIdCollector(collector))
    }
}
