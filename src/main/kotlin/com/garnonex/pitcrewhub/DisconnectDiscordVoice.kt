/*
 * Leaves the voice channel only when a session token exists, then always clears the stored channel
 * settings.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient

internal suspend fun disconnectDiscordVoice() {
    val sessionToken = readSessionToken()
    if (sessionToken != null) {
        DiscordVoiceApiClient.disconnectVoiceChannel(sessionToken)
    }
    SettingsManager.saveDiscordVoiceChannel(null, null, null)
}
