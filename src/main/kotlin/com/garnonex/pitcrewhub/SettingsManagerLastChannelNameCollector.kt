/*
 * Maps each Preferences snapshot to the last channel name and forwards it, emitting once per
 * snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerLastChannelNameCollector(private val unsafeFlow: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        var n =
            value[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] ?: run {
                // Falls back to the plain channel name key, so null is emitted only when neither
                // key is stored.
                value[SettingsManager.DISCORD_VOICE_CHANNEL_NAME_KEY]
            }
        this.unsafeFlow.emit(n)
    }
}
