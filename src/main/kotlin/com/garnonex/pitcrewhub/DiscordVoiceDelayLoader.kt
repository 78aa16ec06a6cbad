package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun loadDiscordVoiceDelayMs(): Long {
    val seconds = SettingsManager.dataStore.data
        .map { it[SettingsManager.DISCORD_VOICE_DELAY_KEY] ?: 2f }
        .first()
    // Converts stored seconds to milliseconds and truncates, so 1.5 gives 1500 and an unset key
    // gives 2000, as SettingsManager.getDiscordVoiceDelayMs does.
    return (seconds * 1000f).toLong()
}
