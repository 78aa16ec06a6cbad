package com.garnonex.pitcrewhub.audio

import com.garnonex.pitcrewhub.SoundType
import com.garnonex.pitcrewhub.audioCoroutineScope
import com.garnonex.pitcrewhub.cancelNonVoiceSounds
import com.garnonex.pitcrewhub.isVoicePlaying
import com.garnonex.pitcrewhub.playBrakeBeepToneLocal
import com.garnonex.pitcrewhub.playShiftBeepToneLocal
import com.garnonex.pitcrewhub.playSoundLocal
import com.garnonex.pitcrewhub.speakTextLocal
import com.garnonex.pitcrewhub.stopVoicePlayback
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Coordinates beeps, sound effects and speech so that non-voice audio never plays while voice
 * reporting or speech is active.
 */
object AudioPriorityManager {
    // --- Flags & job handles ---
    @Volatile
    var isBeepActive: Boolean = false
        private set

    @Volatile
    var isVoiceReporting: Boolean = false
        private set

    @Volatile
    var isSpeechActive: Boolean = false
        private set

    private var activeBeepJob: Job? = null
    private var activeSpeechJob: Job? = null

    // Toggles reporting state; activating it cancels any non-voice sounds
    fun setVoiceReporting(active: Boolean) {
        // The flag is set before cancelling, so any beep request arriving meanwhile is already
        // refused.
        isVoiceReporting = active
        if (active) cancelNonVoiceSounds()
    }

    // Local helper to safely check whether voice reporting or speech is active.
    // This does not call into platform play functions.
    // Call this before initiating any beep / non-voice audio to prevent overlapping audios.
    fun isVoiceSpeakingOrReporting(): Boolean {
        // Local flags are checked first; a platform that throws from isVoicePlaying counts as not
        // playing.
        if (isVoiceReporting || isSpeechActive) return true
        // Defensive best-effort check of platform playing state without throwing on unimplemented targets.
        return try {
            isVoicePlaying()
        } catch (_: Throwable) {
            false
        }
    }

    // Primary API for braking tone (local only). This will not call into platform playBrakeBeep.
    fun onBrakeBeep(volume: Float = 0.8f, durationMs: Int = 150) {
        // While voice is active, the beep is dropped and any other non-voice sound is also cut.
        if (isVoiceSpeakingOrReporting()) {
            cancelNonVoiceSounds()
            return
        }
        // mark beep active and schedule a timer to clear state after duration
        markBeepActive(durationMs)
        // call local implementation which plays an audible beep (if available)
        try {
            playBrakeBeepToneLocal(volume)
        } catch (_: Throwable) {
            // swallow any platform errors on non-audio targets
        }
    }

    // Primary API for shift beep tone (local only).
    fun onShiftBeep(frequencyHz: Int = 1400, durationMs: Int = 80, volume: Float = 0.9f) {
        if (isVoiceSpeakingOrReporting()) {
            cancelNonVoiceSounds()
            return
        }
        markBeepActive(durationMs)
        try {
            playShiftBeepToneLocal(frequencyHz, durationMs, volume)
        } catch (_: Throwable) {
            // ignore
        }
    }

    private fun markBeepActive(durationMs: Int) {
        // The handle is cleared before the old timer is cancelled, so a new beep restarts the flag
        // window instead of extending the old one.
        val oldJob = activeBeepJob
        activeBeepJob = null
        oldJob?.cancel()

        isBeepActive = true
        val thisJob = audioCoroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                // A negative duration is clamped to 0, which clears the flag on the next dispatch.
                delay(max(0, durationMs).toLong())
            } finally {
                if (activeBeepJob === coroutineContext[Job]) {
                    isBeepActive = false
                    activeBeepJob = null
                }
            }
        }
        activeBeepJob = thisJob
        thisJob.start()
    }

    // Plays a sound effect; beep-like sounds are dropped while voice output is active.
    fun onPlaySound(type: SoundType) {
        when (type) {
            SoundType.Beep, SoundType.Tadah, SoundType.Tac -> {
                if (isVoiceSpeakingOrReporting()) {
                    cancelNonVoiceSounds()
                } else {
                    try {
                        playSoundLocal(type)
                    } catch (_: Throwable) {
                        // Ignore if platform play isn't available on this target
                    }
                }
            }

            else -> {
                try {
                    playSoundLocal(type)
                } catch (_: Throwable) {
                    // ignore
                }
            }
        }
    }

    // Speak text and temporarily block other audio while speaking.
// Uses a local estimate of speech duration and also checks platform speaking flag.
    fun onSpeakText(text: String) {
        cancelNonVoiceSounds()
        isSpeechActive = true

        // cancel any previous speech timer
        val oldSpeechJob = activeSpeechJob
        activeSpeechJob = null
        oldSpeechJob?.cancel()

        // The timer is launched before speakTextLocal, so isSpeechActive already holds when
        // playback starts.
        activeSpeechJob = audioCoroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                // baseline estimated speaking time (heuristic)
                val estimatedMs = max(2500L, text.length * 70L + 1200L)
                val interval = 100L
                var slept = 0L
                // If platform reports speaking quickly clear after a short wait
                var sawPlaying = false
                while (true) {
                    val playing = isVoicePlayingSafe()

                    if (playing) sawPlaying = true

                    // Once playing is seen, the loop waits until it stops, with at least 500 ms
                    // elapsed in total.
                    val shouldContinue = if (sawPlaying) {
                        // If we saw playing true earlier, wait until it returns false
                        playing || slept < 500L // keep waiting for at least 500ms in total
                    } else {
                        // If platform never reported speaking, use estimate
                        slept < min(estimatedMs, 1500L) // don't wait forever for silent platforms
                    }

                    // Regardless of platform state, the loop ends after 45 s.
                    if (!shouldContinue || slept >= 45_000L) break // safety cap
                    delay(interval)
                    slept += interval
                }
            } finally {
                // On normal end or cancellation, the speech flag drops and leftover non-voice
                // sounds are cut.
                if (activeSpeechJob === coroutineContext[Job]) isSpeechActive = false
                cancelNonVoiceSounds()
            }
        }
        activeSpeechJob?.start()

        try {
            speakTextLocal(text)
        } catch (_: Throwable) {
            // if platform TTS is not available on this build/platform just ignore
        }
    }

    // ---------- Internal helpers ----------
    internal fun isVoicePlayingSafe(): Boolean {
        return try {
            isVoicePlaying()
        } catch (_: Throwable) {
            false
        }
    }

    // Test helper for clearing state (only for testing)
    internal fun resetForTesting() {
        // Each handle is nulled before its job is cancelled, matching markBeepActive and
        // onSpeakText.
        val job = activeBeepJob
        activeBeepJob = null
        job?.cancel()
        isBeepActive = false

        val sJob = activeSpeechJob
        activeSpeechJob = null
        sJob?.cancel()
        isSpeechActive = false

        isVoiceReporting = false

        try {
            stopVoicePlayback()
        } catch (_: Throwable) {
        }
    }
}
