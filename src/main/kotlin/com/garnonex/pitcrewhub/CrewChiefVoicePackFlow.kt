/*
 * Turns a preferences flow into voice pack strings by routing every source snapshot through the
 * mapping collector, one output each.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CrewChiefVoicePackFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(CrewChiefVoicePackCollector(collector))
    }
}
