/*
 * Turns each preferences snapshot into a ranked, size-capped list of share targets decoded from
 * JSON, and forwards that list downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class TopDiscordShareTargetsCollector(
    private val downstream: FlowCollector<List<DiscordShareTarget>>,
    private val limit: Int,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key still emits, as an empty list.
        val jsonStr = value[SettingsManager.DISCORD_SHARE_TARGETS_KEY]
        val targets =
            if (jsonStr != null) {
                try {
                    // With limit 2 and use counts 3, 7, 7, both 7s are kept, the more recently
                    // used first.
                    val allTargets =
                        Json.decodeFromString<List<DiscordShareTarget>>(jsonStr)
                    // Most used first, ties broken by most recently used
                    allTargets
                        .sortedWith(
                            TopTargetsByLastUsed(TopTargetsByUseCount()),
                        ).take(limit)
                } catch (e: Exception) {
                    // Any decode or sort failure emits an empty list, so collection continues.
                    emptyList()
                }
            } else {
                emptyList()
            }
        downstream.emit(targets)
    }
}
