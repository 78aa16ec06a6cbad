/*
 * Turns each preferences snapshot into a ranked list of Discord share targets and passes it on to
 * the wrapped collector.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Maps the stored Discord share targets to the top three, sorted descending by two keys.
class TopDiscordShareTargetsCollector<T>(
    private val unsafeFlow: FlowCollector<List<DiscordShareTarget>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val jsonStr = value[SettingsManager.DISCORD_SHARE_TARGETS_KEY]
        val targets = if (jsonStr != null) {
            try {
                // Equal usageCount values are ordered newest timestamp first. A missing key or bad
                // JSON gives an empty list instead of throwing.
                Json.decodeFromString(ListSerializer(DiscordShareTarget.serializer()), jsonStr)
                    .sortedWith(
                        compareByDescending<DiscordShareTarget> { it.usageCount }
                            .thenByDescending { it.timestamp }
                    )
                    .take(3)
            } catch (e: Exception) { emptyList() }
        } else emptyList()

        // Even an empty result is emitted, so each snapshot yields one emission downstream.
        unsafeFlow.emit(targets)
    }
}
