package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun loadDiscordVoiceDelayMs(): Long {
    val seconds = SettingsManager.dataStore.data
        .map { it[SettingsManager.DISCORD_VOICE_DELAY_KEY] ?: 0f }
        .first()
    // Converts stored seconds to milliseconds and truncates, so 1.5 gives 1500 and an unset key
    // gives 0.
    return (seconds * 1000f).toLong()
}
