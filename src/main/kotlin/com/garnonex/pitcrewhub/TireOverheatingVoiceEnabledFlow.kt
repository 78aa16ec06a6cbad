/*
 * Wraps a preferences flow so that each collection subscribes to the source and yields one Boolean
 * per snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TireOverheatingVoiceEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing is read until a collector subscribes.
        source.collect(
            TireOverheatingVoiceEnabledCollector(collector),
        )
    }
}
