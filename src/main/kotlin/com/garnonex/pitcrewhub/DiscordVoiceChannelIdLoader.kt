/*
 * Returns the voice channel id from SettingsManager.preferencesOfChannelId, which may be null.
 */
package com.garnonex.pitcrewhub

internal suspend fun loadDiscordVoiceChannelId(): String? {
    return SettingsManager.preferencesOfChannelId()
}
