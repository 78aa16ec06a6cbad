/*
 * Maps each Preferences snapshot to the last guild name and forwards it, emitting once per
 * snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerLastGuildNameCollector(private val unsafeFlow: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        var n =
            value[SettingsManager.DISCORD_VOICE_LAST_GUILD_NAME_KEY] ?: run {
                value[SettingsManager.DISCORD_VOICE_GUILD_NAME_KEY]
            }
        this.unsafeFlow.emit(n)
    }
}
