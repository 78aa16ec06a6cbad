/*
 * Exposes the top share targets as a flow; each collection subscribes to the preferences source
 * and emits one capped list per snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TopDiscordShareTargetsFlow(
    private val source: Flow<Preferences>,
    private val limit: Int,
) : Flow<List<DiscordShareTarget>> {
    override suspend fun collect(collector: FlowCollector<List<DiscordShareTarget>>) {
        source.collect(
            TopDiscordShareTargetsCollector(collector, limit),
        )
    }
}
