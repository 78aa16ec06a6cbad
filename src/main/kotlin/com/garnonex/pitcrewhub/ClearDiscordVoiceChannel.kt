/*
 * Asks Discord to disconnect the voice channel when a session token is stored, then clears the
 * saved channel settings.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient

suspend fun clearDiscordVoiceChannel() {
    val sessionToken = readSessionToken()
    if (sessionToken != null) {
        DiscordVoiceApiClient.disconnectVoiceChannel(sessionToken)
    }
    SettingsManager.saveDiscordVoiceChannel(null, null, null)
}
