/*
 * Maps each Preferences snapshot to the last channel id and forwards it, emitting once per
 * snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerLastChannelIdCollector(private val unsafeFlow: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        var n =
            value[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_ID_KEY] ?: run {
                // Falls back to the plain channel id key, so null is emitted only when neither key
                // is stored.
                value[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY]
            }
        this.unsafeFlow.emit(n)
    }
}
