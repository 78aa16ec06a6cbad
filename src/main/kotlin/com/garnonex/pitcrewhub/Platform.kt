package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.audio.AudioPriorityManager
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Remote sends run here so callers on audio or UI paths never block on the delay or the network
 * call.
 */
val audioCoroutineScope = CoroutineScope(Dispatchers.Default)

/** Send [type] to the Discord voice channel after the configured delay, then play it locally. */
fun playSound(type: SoundType) {
    // A null or blank channel id skips the remote send entirely, and only local playback happens.
    val channelId = SettingsManager.getDiscordVoiceChannelId()?.takeIf { it.isNotBlank() }
    if (channelId != null) {
        val delayMs = SettingsManager.getDiscordVoiceDelayMs()
        // Local playback below does not wait for this coroutine. The local sound plays at once and
        // the remote copy follows after delayMs.
        audioCoroutineScope.launch {
            // A zero or negative delay sends at once.
            if (delayMs > 0) delay(delayMs)
            // The token is read after the delay, so a token cleared during the wait drops this
            // send. A missing token skips it without notice.
            readSessionToken()?.let { token ->
                DiscordVoiceApiClient.playAudioEvent(token, type.name, 0, 0, "")
            }
        }
    }
    AudioPriorityManager.onPlaySound(type)
}

/** Send a shift beep to the Discord voice channel after the configured delay, then play it locally. */
fun playShiftBeepTone(frequencyHz: Int = 1200, durationMs: Int = 80, volume: Float = 0.8f) {
    val channelId = SettingsManager.getDiscordVoiceChannelId()?.takeIf { it.isNotBlank() }
    if (channelId != null) {
        val delayMs = SettingsManager.getDiscordVoiceDelayMs()
        audioCoroutineScope.launch {
            if (delayMs > 0) delay(delayMs)
            readSessionToken()?.let { token ->
                DiscordVoiceApiClient.playAudioEvent(
                    sessionToken = token,
                    soundType = "SHIFT_BEEP",
                    frequencyHz = frequencyHz,
                    durationMs = durationMs,
                    text = ""
                )
            }
        }
    }
    AudioPriorityManager.onShiftBeep(frequencyHz, durationMs, volume)
}

/** Send a brake beep to the Discord voice channel after the configured delay, then play it locally. */
fun playBrakeBeepTone(volume: Float = 0.8f) {
    val channelId = SettingsManager.getDiscordVoiceChannelId()?.takeIf { it.isNotBlank() }
    if (channelId != null) {
        val delayMs = SettingsManager.getDiscordVoiceDelayMs()
        audioCoroutineScope.launch {
            if (delayMs > 0) delay(delayMs)
            readSessionToken()?.let { token ->
                DiscordVoiceApiClient.playAudioEvent(
                    sessionToken = token,
                    soundType = "BRAKE_BEEP",
                    frequencyHz = 800,
                    durationMs = 180,
                    text = ""
                )
            }
        }
    }
    AudioPriorityManager.onBrakeBeep(volume)
}

/** Send a spoken cue to the Discord voice channel after the configured delay, then speak it locally. */
fun speakText(text: String) {
    val channelId = SettingsManager.getDiscordVoiceChannelId()?.takeIf { it.isNotBlank() }
    if (channelId != null) {
        val delayMs = SettingsManager.getDiscordVoiceDelayMs()
        audioCoroutineScope.launch {
            if (delayMs > 0) delay(delayMs)
            readSessionToken()?.let { token ->
                DiscordVoiceApiClient.playAudioEvent(
                    sessionToken = token,
                    soundType = "VOICE_CUE",
                    frequencyHz = 0,
                    durationMs = 0,
                    text = text
                )
            }
        }
    }
    AudioPriorityManager.onSpeakText(text)
}

/**
 * Disconnects the Discord voice channel if a session token exists and always
 * clears the stored voice connection afterwards.
 */
suspend fun disconnectAndCleanupDiscordVoice() {
    // Failures are logged and not rethrown, so the caller always reaches the cleanup.
    try {
        val token = readSessionToken()
        if (token != null) {
            // Disconnect the voice channel
            DiscordVoiceApiClient.disconnectVoiceChannel(token)
        }
    } catch (e: Exception) {
        println("Error disconnecting Discord voice channel on exit: ${e.message}")
    } finally {
        // Runs on success, on failure, and when there is no token.
        SettingsManager.clearDiscordVoiceConnection()
    }
}
